// Host platform stand-in: the message service; each message sent is stored as a msg_message row.
package kd.bos.message;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MessageServiceHelper {

    /** Sends one message of the type to the users, about the record bizDataId of the entity. */
    public static void sendMessage(String type, String title, String content, List<Long> receivers, String entityNumber,
                                   Long bizDataId) {
        DynamicObject message = new DynamicObject(EntityMetadataCache.getDataEntityType("msg_message"));
        message.set("type", type);
        message.set("title", title);
        message.set("content", content);
        message.set("receivers", receivers.stream().map(String::valueOf).collect(Collectors.joining(",")));
        message.set("entitynumber", entityNumber);
        message.set("bizdataid", bizDataId);
        message.set("sendtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{message});
    }
}
