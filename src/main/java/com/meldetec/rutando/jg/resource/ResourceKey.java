package com.meldetec.rutando.jg.resource;

/**
 * Key of a stored resource: its id in resources_ext, the database it lives in (a guide id, or
 * -1 - dbi for the getByIndex form) and its type. The same id with two types gives two keys.
 */
public class ResourceKey {
    private final long id;
    private final int databaseIndex;
    private final int type;

    public ResourceKey(long id, int databaseIndex, int type) {
        this.id = id;
        this.databaseIndex = databaseIndex;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public int getDatabaseIndex() {
        return databaseIndex;
    }

    public int getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof ResourceKey))
            return false;
        ResourceKey k = (ResourceKey) o;
        return id == k.id && databaseIndex == k.databaseIndex && type == k.type;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32)) * 31 * 31 + databaseIndex * 31 + type;
    }

    @Override
    public String toString() {
        return "id " + id + " db " + databaseIndex + " type " + type;
    }
}
