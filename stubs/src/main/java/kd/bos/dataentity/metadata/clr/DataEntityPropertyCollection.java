// A stand-in for the platform's DataEntityPropertyCollection.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Properties in registration order; lookup by name ignores case. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
	private final Map<String, IDataEntityProperty> byName = new HashMap<>();

	@Override
	public boolean add(IDataEntityProperty property) {
		byName.put(property.getName().toLowerCase(Locale.ROOT), property);
		return super.add(property);
	}

	public IDataEntityProperty get(String name) {
		return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
	}

	public boolean containsKey(String name) {
		return get(name) != null;
	}
}
