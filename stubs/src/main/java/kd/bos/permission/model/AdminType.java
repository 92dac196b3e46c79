// A stand-in for the platform's AdminType.
package kd.bos.permission.model;

public enum AdminType {
	Administrator
}
