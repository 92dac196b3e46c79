// A stand-in for the platform's MessagePublisher.
package kd.bos.mq;

public interface MessagePublisher {
	void publish(Object message);
}
