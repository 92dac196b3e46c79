// A stand-in for the platform's IClientViewProxy.
package kd.bos.form;

public interface IClientViewProxy {
	void addAction(String name, Object param);
}
