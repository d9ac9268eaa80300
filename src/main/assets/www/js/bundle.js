// Conditions of the forecast: the i18n key of their label and their daily icon.
var CONDITION_IMG = {
    "clear": {
        "name-key": {"day": "clear-day", "night": "clear-night"},
        "daily": {"day": "clear-day.png", "night": "clear-night.png"}
    },
    "cloudy": {
        "name-key": "cloudy",
        "daily": {"mixed": "cloudy.png"}
    }
};
