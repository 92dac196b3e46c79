// A stand-in for the platform's BillParam.
package kd.bos.entity.param;

public class BillParam {
}
