// A stand-in for the platform's MessagePublisher.
package kd.bos.mq;

/** Holds no connection here, so closing it does nothing. */
public interface MessagePublisher extends AutoCloseable {
	void publish(Object message);

	@Override
	default void close() {
	}
}
