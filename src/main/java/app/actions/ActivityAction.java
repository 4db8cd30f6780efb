package app.actions;

/**
 * The app's sections; a screen reports the section it belongs to through
 * TransitTrackerActivity.setActivityAction.
 */
public enum ActivityAction {
    /**
     * Each screen reports one of these; a new section needs a value here.
     */
    HOME, TRACK, SCHEDULES, CLOSE_STOPS, ALERTS, MESSAGES
}
