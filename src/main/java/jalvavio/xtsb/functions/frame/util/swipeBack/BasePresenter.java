/*
 * Contract for presenters to start and stop their subscriptions.
 */
package jalvavio.xtsb.functions.frame.util.swipeBack;

/**
 * Base Presenter interface
 */
public interface BasePresenter {

    void subscribe();

    void unsubscribe();
}
