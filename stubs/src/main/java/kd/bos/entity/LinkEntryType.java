// A stand-in for the platform's LinkEntryType.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Item type of a link (source-bill tracking) entry. */
public class LinkEntryType extends DynamicObjectType {
}
