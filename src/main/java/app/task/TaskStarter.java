package app.task;

/**
 * Who started a task: the app's own code, or the system (for example a restart after boot).
 */
public enum TaskStarter {
    DEVELOPER,
    SYSTEM
}
