// A stand-in for the platform's IDataEntityType.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
	String getName();

	String getAlias();

	DataEntityPropertyCollection getProperties();

	Object createInstance();
}
