// A stand-in for the platform's IParameterModel.
package kd.bos.entity.datamodel;

public interface IParameterModel {
	Long getOrgId();

	String getViewType();

	String getParamCloudId();

	String getParamAppId();

	long getAcctBookId();

	long getAcctingBookId();
}
