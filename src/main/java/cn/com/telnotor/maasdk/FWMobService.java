/*
 * Static entry point that runs a local HTTP proxy on the loopback address, points the JVM's HTTP
 * proxy properties at it, and starts the SDK. startService builds a single shared instance, opens
 * the server socket on an OS-chosen port, then binds the proxy using that port, and finally starts
 * SdkManager. stopService undoes these steps and drops the instance. The static flags
 * proxyStarted, proxyBound and sdkStarted record how far startup got, so a repeated startService
 * redoes only the missing steps. The public start and stop methods are synchronized on the class.
 */
package cn.com.telnotor.maasdk;

import android.content.Context;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import cn.com.telnotor.logger.FWLogLevel;
import cn.com.telnotor.maasdk.client.Carrier;
import cn.com.telnotor.maasdk.client.CompressionLevel;
import cn.com.telnotor.maasdk.client.MAAHeaderCompressionType;
import cn.com.telnotor.maasdk.client.NetType;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.util.Set;

import unnamed.AcceptThread;
import unnamed.ConnectionConfig;
import unnamed.ConnectionPoolManager;
import unnamed.LocalProxyHandler;
import unnamed.Logger;
import unnamed.NetworkUtil;
import unnamed.ProxyExcludes;
import unnamed.ProxyRequestHandler;
import unnamed.SdkCallback;
import unnamed.SdkLifecycle;
import unnamed.SdkManager;
import unnamed.StatisticsManager;
import unnamed.SystemProxyBinder;

/**
 * 无线加速统一对外接口类
 */
public final class FWMobService {
  
	/**
	 * 获取代理所在主机IP地址
	 * 
	 * @return 主机IP地址
	 */
	public static String getHost() {
		// Always the loopback constant; the proxy never listens on an external interface.
		return localHost;
	}
	
	/**
	 * 获取代理所在端口号
	 * 
	 * @return 端口号
	 */
	public static int getPort() {
		// Stays 0 until startProxyServer binds a socket; stopService does not reset it, so the
		// last port remains readable after stopping.
		return port;
	}
	
	/**
	 * 获取HttpProxy，供HttpUrlConnection使用
	 * 
	 * @return 代理对象
	 */
	public static Proxy getHttpProxy() {
	    // Built on each call from the current port, so calling this before startService yields a
	    // proxy aimed at port 0.
	    return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(localHost, port));
	}
    
    /**
     * 加速服务是否正在运行
     * 
     * @return 加速服务运行状态
     */
    public static boolean isRunning() {
    	// The flags are volatile, so this reads them without taking the class lock that
    	// startService and stopService hold.
    	return proxyStarted && proxyBound && sdkStarted;
    }
	
    /**
     * 设置图片压缩质量
     *
     * @param level 压缩质量等级
     */
    public static void setCompressionLevel(CompressionLevel level) {
      
    	ConnectionConfig.compressionLevel = level;
    }
  
    /**
     * 设置HTTP头压缩类型
     * 
     * @param compressionType 压缩类型
     */
    public static void setHttpHeaderCompressionType(MAAHeaderCompressionType compressionType) {
    	
    	ConnectionConfig.headerCompressionType = compressionType;
    }
    
    /**
     * 获得HTTP头压缩类型
     * 
     * @return 压缩类型
     */
    public static MAAHeaderCompressionType getHeaderCompressionType() {
    	
    	return ConnectionConfig.headerCompressionType;
    }
    
    /**
     * 设定是否启用调试
     * 
     * @param enable 是否启用调试
     */
    public static void enableDebug(boolean enable) {
    	
    	// true maps to VERBOSE, the lowest-numbered level; false maps to DISABLE.
    	Logger.setLevel(enable ? FWLogLevel.VERBOSE : FWLogLevel.DISABLE);
    }
    
    /**
     * 设定日志输出级别
     * 
     * @param level 日志级别
     */
    public static void setLogLevel(FWLogLevel level) {
    	
    	Logger.setLevel(level);
    }
    
    /**
     * 获得当前的日志输出级别
     * 
     * @return 日志级别
     */
    public static FWLogLevel getLogLevel() {
    	
    	return Logger.getLevel();
    }
    
    /**
     * 获得当前的网络类型
     * 
     * @return 网络类型
     */
    public static NetType getNetType() {
    	
    	return ConnectionConfig.getNetType();
    }
    
    /**
     * 判断网络当前状态
     * 
     * @param context app根 Context
     * 
     * @return 网络可用状态
     */
    public static boolean isNetworkAvailable(Context context) {
    	
        return NetworkUtil.isAvailable(context);
    }
    
    /**
     * 模拟网络类型
     * 
     * @param netType 模拟的网络类型
     */
    public static void setMockNetType(NetType netType) {
    	
    	ConnectionPoolManager.setNetType(netType);
    }
    
    /**
     * 启动服务
     * 
     * @param context         context
     * @param applicationCode app应用标识号
     */
    public synchronized static void startService(Context context, String applicationCode) {
    	
    	// Invalid arguments are only logged: the method returns without creating the service or
    	// opening the socket.
    	if (context == null) {
        
    		Logger.error(logTag, "Context shouldn't be null!");
            
    		return;
    	}
    	
    	if (applicationCode == null) {
            
    		Logger.error(logTag, "Dev key shouldn't be null!");
            
    		return;
    	}
    	
    	// The instance is created on the first call only, so later calls keep the application
    	// context and network details captured then.
    	if (service == null) {
            
    		service = new FWMobService(context);
    	}
        
    	// The proxy server must run first, because bindProxy publishes the port it picks; a failed
    	// start binds nothing, and the next call tries both again.
    	if (!proxyStarted) {
    		
    		service.startProxyServer();
    	}
    	
    	// Binding depends on proxyStarted, because startProxyServer clears it on failure and port
    	// would then not point at a listening socket.
    	if (proxyStarted && !proxyBound) {
    		
    		bindProxy(context, applicationCode);
    	}
    	
    	// Runs on every call, even when everything is already started, so the latest
    	// applicationCode replaces the stored credentials.
    	StatisticsManager.setDefaultAppCredentials(applicationCode, context.getPackageName());
    	
    	// This method never sets sdkStarted; it only reads it to avoid starting SdkManager twice.
    	if (!sdkStarted) {
            
    		SdkManager.getInstance().start(context, applicationCode, new SdkCallback());
    	}
    }
    
    /**
     * 停止服务
     */
    public synchronized static void stopService() {
    	
    	// If the service was never started, this does nothing.
    	if (service != null) {
    		
    		SdkLifecycle.release(service.appContext);
            
    		ConnectionConfig.reset();
            
    		sdkStarted = false;
            
            // unbindProxy and stopProxyServer both need service to be non-null, so they must run
            // before service is cleared below.
            unbindProxy();
            
            service.stopProxyServer();
    		
            ConnectionPoolManager.shutdown();
            
            service = null;
    	}
    }
    
    /**
     * 绑定代理
     * 
     * @param context         context
     * @param applicationCode app应用标识号
     */
    protected synchronized static void bindProxy(Context context, String applicationCode) {
    	
    	// proxyBound is set before the property and binder calls run, so a later startService will
    	// not retry binding even if one of those calls throws. Any exception is logged and not
    	// rethrown to the caller.
    	try {
            
    		if (service != null) {
                
    			proxyBound = true;
    			
                // Routes Java URL connections in the whole process through the local proxy, except
                // for hosts in ProxyExcludes.hosts.
                configureSystemProxy(ProxyExcludes.hosts);
                
                SystemProxyBinder.bind(context, localHost, port);
    		} else {
    			
    			Logger.warn(logTag, "\u5f53\u524d\u670d\u52a1\u672a\u8fd0\u884c\uff0c\u7ed1\u5b9a\u5931\u8d25");
    		}
    	} catch (Exception e) {
            
    		Logger.error(logTag, "bindProxy error", e);
    	}
    }
    
    /**
     * 解绑代理
     */
    protected synchronized static void unbindProxy() {
    	
    	try {
    		
    		if (service != null) {
    			
    			proxyBound = false;
                
        		clearSystemProxy();
        		
        		SystemProxyBinder.unbind(service.appContext, localHost, port);
    		} else {
    			
    			Logger.warn(logTag, "\u5f53\u524d\u670d\u52a1\u672a\u8fd0\u884c\uff0c\u89e3\u7ed1\u5931\u8d25");
    		}
    	} catch (Exception e) {
    		
    		Logger.error(logTag, "unbindProxy error", e);
    	}
    }
    
    
    /**
     * 设置系统代理
     */
    private static void configureSystemProxy(Set<String> nonProxyHosts) {
    	
    	// http.proxyHost, http.proxyPort and http.nonProxyHosts are the standard properties that
    	// java.net URL connections read. Keep-alive is turned off for every connection in the
    	// process.
    	System.setProperty("http.keepAlive", "false");
    	System.setProperty("http.proxySet", "true");
    	System.setProperty("http.proxyHost", localHost);
    	System.setProperty("http.proxyPort", port + "");
    	
    	StringBuilder sb = new StringBuilder();   
    	
    	// Joins the hosts with '|', the separator http.nonProxyHosts expects. For example,
    	// {"a.com", "b.com"} gives "a.com|b.com". An empty set leaves sb empty, and the property
    	// is then cleared.
    	for (String host : nonProxyHosts) {
    		
    		if (sb.length() > 0) {
    			
    			sb.append("|");
    		}
    		
    		sb.append(host);
    	}
    	
    	if (sb.length() > 0) {
    		
    		System.setProperty("http.nonProxyHosts", sb.toString());
    	} else {
    		
    		System.clearProperty("http.nonProxyHosts");
    	}
    }
    
    /**
     * 清除系统代理
     */
    private static void clearSystemProxy() {
    	
    	// Removes only the proxy properties; http.keepAlive keeps the value configureSystemProxy
    	// gave it.
    	System.clearProperty("http.proxySet");
    	System.clearProperty("http.proxyHost");
    	System.clearProperty("http.proxyPort");
    	System.clearProperty("http.nonProxyHosts");
    }
    
    /**
     * The flag is set first and reset in the catch block, so after an IOException it is false
     * again and the next startService retries.
     */
    protected void startProxyServer() {
    	
    	try {
    		
    		proxyStarted = true;
    		
        	serverSocket = new ServerSocket();	
        	// A timeout of 0 makes accept() block with no limit.
        	serverSocket.setSoTimeout(0);
        	
        	// Port 0 asks the OS for any free port; getLocalPort then reports the port it chose,
        	// for example 41235.
        	InetSocketAddress bindPoint = new InetSocketAddress(localHost, 0);
        	serverSocket.bind(bindPoint);
        	
        	port = serverSocket.getLocalPort();
            
            Logger.info(logTag, "\u4ee3\u7406\u670d\u52a1\u5668\u5df2\u7ecf\u5f00\u542f\uff0c\u7aef\u53e3\uff1a" + port);
            
        	// 循环接收客户端请求
        	acceptThread = new AcceptThread(this, null);
        	acceptThread.setName("MaaSDKProxyAcceptThread");
        	// As a daemon, the accept thread does not keep the JVM alive by itself.
        	acceptThread.setDaemon(true);
        	acceptThread.start();
    	} catch (IOException e) {
    		
    		proxyStarted = false;
    		
            Logger.warn(logTag, "LocalProxy\u521d\u59cb\u5316\u5931\u8d25, port=" + port);
    	}
    }
    
    protected void stopProxyServer() {
    	
    	// The flag is cleared first, so isRunning turns false even if the cleanup below throws.
    	proxyStarted = false;
    	
    	try {
    		if (acceptThread != null) {
    			   
    			// The thread is only signalled, not joined. Closing the socket below makes a
    			// blocked accept() throw a SocketException.
    			acceptThread.running = false;
    			acceptThread = null;
    		}
        	
        	if (serverSocket != null) {
        		
            if (!serverSocket.isClosed()) {
            	  
                try {
                	  
                    serverSocket.close();
                    Logger.info(logTag, "LocalProxy \u5173\u95ed\u6210\u529f");
                } catch (IOException e) {
                	  
                    Logger.verbose(logTag, "serverSocket stop error", e);
                }
            }
        	}
    	} catch (Exception e) {
        	
            Logger.warn(logTag, "LocalProxy\u505c\u6b62\u5931\u8d25, port=" + port);
    	}
    }
    
    /**
     * 获取屏幕分辨率
     *
     * @param context app context
     *
     * @return 获得的手机屏幕信息
     */
    private String getScreenSize(Context context) {
      
    	// Example: a 1080-by-1920 display gives "1080*1920"; if the metrics are null, the result
    	// is "NA".
    	DisplayMetrics dm = context.getResources().getDisplayMetrics();
    	
    	if (null != dm) {
    		
    		return dm.widthPixels + "*" + dm.heightPixels;
    	}
   
    	return "NA";
    }
    
    
    private static WebView webView;
    
    /**
     * startService rejects a null context before calling this, so the null branch leaves
     * appContext null only for other callers.
     */
    private FWMobService(Context context) {
    	
    	if (context == null) {
            
    		Logger.error(logTag, "Context shouldn't be null!");
    		
    		return;
    	}
    	
    	// Stores the application context rather than the caller's context, because the shared
    	// instance outlives any single component.
    	appContext = context.getApplicationContext();
    	
    	webView = new WebView(appContext);

    	// These values are taken once, when the instance is built; a later network change does not
    	// update them here.
    	ConnectionConfig.netType = NetType.getNetWorkType(context);
    	ConnectionConfig.carrier = Carrier.getMobileSP(context);
    	ConnectionConfig.screenSize = getScreenSize(context);
        
        StatisticsManager.init(appContext);
    }

    /**
     * Written under the class lock in startService and stopService; volatile lets isRunning and
     * other threads see the updates.
     */
    protected static volatile boolean proxyStarted = false;
    protected static volatile boolean proxyBound = false;
    public static volatile boolean sdkStarted = false;
    
    private static final String localHost = "127.0.0.1";
    /**
     * Written only by startProxyServer and read by the proxy setup and the getters.
     */
    private static int          port;
    
    private Context             appContext   = null;
    
    private ServerSocket        serverSocket = null;
    private AcceptThread        acceptThread = null;
    
    /**
     * The handler receives this during field initialisation, which runs before the constructor
     * body assigns appContext.
     */
    private ProxyRequestHandler proxyHandler = new LocalProxyHandler(this);
    
    /**
     * Non-null from the first startService until stopService. It is public, so other classes can
     * reach the running instance.
     */
    public static FWMobService  service = null;
    
    
    private static final String logTag = FWMobService.class.getSimpleName();

	/**
	 * These static accessors hand the instance's private socket, context and handler to code
	 * outside this class.
	 */
	public static Context getAppContext(FWMobService t) {
		return t.appContext;
	}

	public static ServerSocket getServerSocket(FWMobService t) {
		return t.serverSocket;
	}

	public static ProxyRequestHandler getProxyHandler(FWMobService t) {
		return t.proxyHandler;
	}

	public static String getLogTag() {
		return logTag;
	}
    
}
