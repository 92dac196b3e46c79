// A stand-in for the platform's MainEntity.
package kd.bos.metadata.entity;

public class MainEntity extends EntityItem<MainEntity> {
}
