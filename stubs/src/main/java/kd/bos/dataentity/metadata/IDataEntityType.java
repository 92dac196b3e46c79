// A stand-in for the platform's IDataEntityType.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public interface IDataEntityType {
	DataEntityPropertyCollection getProperties();
}
