// A stand-in for the platform's MessageBoxOptions.
package kd.bos.form;

public enum MessageBoxOptions {
	OKCancel
}
