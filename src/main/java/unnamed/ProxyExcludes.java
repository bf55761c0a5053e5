/*
 * A shared host set that one thread can iterate while another adds or removes entries.
 */
package unnamed;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 不经过本地代理的主机(http.nonProxyHosts), 默认为空
 */
public class ProxyExcludes {
	public static final Set<String> hosts = new CopyOnWriteArraySet<String>();
}
