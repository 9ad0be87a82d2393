// Replacement of the maker's shared library: base of bill list plug-ins (the hooks come from the host's list plug-in).
package kd.tmc.fbp.formplugin.list;

import kd.bos.list.plugin.AbstractListPlugin;

public abstract class AbstractTmcBillBaseList extends AbstractListPlugin {
}
