// Host platform stand-in: metadata ids; a form's id is its number when metadata/<number>.json exists.
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;

public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return EntityMetadataCache.getMetaJson(number) == null ? null : number;
    }
}
