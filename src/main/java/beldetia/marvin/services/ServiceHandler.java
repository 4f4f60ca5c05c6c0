package beldetia.marvin.services;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base class for handling the instances of implementations of ServiceDescriptor.
 * Offers a convenience implementation of the asynchronous way of calling the service.
 * <p>
 * Implementors provide the synchronous {@link #callService(ServiceDescriptor, Object...)};
 * the asynchronous variant executes it in a separate thread and notifies the given
 * AsyncCallback by calling either onSuccess or onFailure.
 * </p>
 * 
 * @see beldetia.marvin.services.ServiceDescriptor
 * @see beldetia.marvin.services.ServiceArgument
 */
public abstract class ServiceHandler<DT extends ServiceDescriptor> {
	
	/**
	 * Executes the service described by descriptor with the given arguments
	 * in a new single-thread executor.
	 * The callback handler of type AsyncCallback is notified about the success or failure of the execution.
	 * @param descriptor ServiceDescriptor instance describing the service
	 * @param handler interface for receiving the notification about the success or failure of the execution.
	 * @param arguments arguments passed to the service.
	 */
	public <T> void callService(DT descriptor, final AsyncCallback<T> handler, final Object... arguments) {
		// Each call creates its own executor, so calls are not queued behind one another.
		ExecutorService ex = Executors.newSingleThreadExecutor();
		ex.execute(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The descriptor parameter is captured here without being declared final,
					// which requires it to be effectively final (Java 8 or later).
					T ret = callService(descriptor, arguments);
					handler.onSuccess(ret);
				} catch (ServiceException e) {
					handler.onFailure(e);
				}
			}
		});
		// Shutdown lets the task that was already submitted finish, then releases the thread. The
		// method returns without waiting for the result.
		ex.shutdown();
	}
	
	/**
	 * Invokes the service described in the descriptor with the given arguments
	 * and returns its result.
	 * @param descriptor description of the service being executed by the ServiceHandler.
	 * @param arguments  list of Object arguments utilized by the implementations of ServiceDescriptor.
	 * @return the result of the service call as a generic Java type.
	 * @throws beldetia.marvin.services.ServiceException in case of problem.
	 */
	public abstract <T> T callService(DT descriptor, Object... arguments) throws ServiceException;
	
}
