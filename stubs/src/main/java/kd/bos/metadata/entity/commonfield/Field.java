// A stand-in for the platform's Field.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

/** A field of an entity definition. */
public class Field<T> extends EntityItem<T> {
}
