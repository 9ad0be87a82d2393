// Host platform stand-in: client actions queued by a plug-in.
package kd.bos.form;

import java.util.Map;

public interface IClientViewProxy {
    void addAction(String name, Map<String, Object> param);
}
