package app.auth.token;

/**
 * The parameter type of LoginTask's background run, which takes none: the task is started with
 * an empty TaskParam array.
 */
public final class TaskParam {
    private TaskParam() {
    }
}
