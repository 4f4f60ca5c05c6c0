package beldetia.marvin.services;

/**
 * Receives the outcome of an asynchronous service call started by
 * {@link ServiceHandler#callService(ServiceDescriptor, AsyncCallback, Object...)}.
 * Both methods are called on the thread that executed the call, not on the event dispatch thread.
 *
 * @param <T> type of the result
 */
public interface AsyncCallback<T> {

    /**
     * Called with the result when the service call completed.
     * @param result the result of the service
     */
    void onSuccess(T result);

    /**
     * Called when the service call failed.
     * @param caught the failure
     */
    void onFailure(ServiceException caught);
}
