import java.applet.Applet;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import netscape.javascript.JSObject;
import netscape.security.PrivilegeManager;

/**
 * Miniature http server that serves files from the local file system below a
 * root path. It only answers requests coming from 127.0.0.1 and handles at most
 * MAX_THREAD_COUNT requests at a time.
 * 
 *  Only GET request lines are recognised; any other request gets a
 * "404 Not Found" answer.
 *
 */
public class MiniWebSvr extends Applet 
{
	private Httpd _Httpd;
	private int _port = 80;

  /**
   * The root path string 
   */
	private static String rootPath = "C:\\Program Files\\Example Vendor\\MWS";
	//////////////////////////// Root Path Reformat ////////////////////////////
	
	// javascript function "encodeURI" replace whitespace and other special characters 
	// to '%' followed by their ascii code.
	// use this method to reformate the URI string to restore a URI string prior to 
	// use.  Only use for the rootPath.
	private static String reformat(String str)  {
	   int searchEnd;  
	   String pattern = "%20";                   // javascript replace whitespace to -> %20

	   int valEnd = 0; 
	   int patEnd;
	   String value = "";
	
	   while ((patEnd = str.indexOf(pattern, searchEnd = valEnd)) != -1)
	   {
	      value += str.substring(searchEnd, patEnd) + " " ;  //put the ' ' back in
	      valEnd = patEnd + pattern.length();
	   }
	
	   value += str.substring(valEnd);

   	return value;
	}
	
	// Tells whether the given file lies below the given base directory.
	private static boolean isBelow(File base, File file) throws IOException {
	   String basePath = base.getCanonicalPath();
	   if( !basePath.endsWith(File.separator))
	      basePath += File.separator;
	   return file.getCanonicalPath().startsWith(basePath);
	}
	
	/////////////////////////////////// Httpd //////////////////////////////////////
	
	/**
	 * This class implements the embedded http server itself.
	 *
	 */
	static class Httpd extends Thread {
		MiniWebSvr server;
		ServerSocket _socket;
		String _localhostAddress;
    volatile int _threadCount;
    Applet _applet;
    boolean goodbyeOccurred;
    String _rootPath;		// The page's root path; a request's ROOTPATH= stays below it
    
		Httpd(MiniWebSvr server, Applet applet) throws IOException {

			this.server = server;
			this.goodbyeOccurred = false;

			_applet = applet;
			_socket = new ServerSocket(server._port);		// Create server socket
			_localhostAddress = "127.0.0.1";
			_rootPath = rootPath;
		}
		
		// Handle incoming connections
		public void run() {
			
		  try {
			    while (true) {
				    Socket socket = _socket.accept();			// Wait for a new connection
				    
				    String from = socket.getInetAddress().getHostAddress();
				    if( !from.equals(_localhostAddress)) {
				      if(MiniWebSvr.DEBUG)
				        System.out.println("*** rejecting request from " + from);
				      socket.close();
				    } else if( _threadCount >= MiniWebSvr.MAX_THREAD_COUNT) {
              try {
                OutputStream out = socket.getOutputStream();
                out.write(("HTTP/1.0 503 Service unavailable\r\nServer: "
                    +MiniWebSvr.SERVER_VERSION+"\r\nConnection: close\r\n\r\n"
                    +"Server overloaded. Plase try again later.\r\n")
                    .getBytes());
                out.close();
              } catch( IOException ignore ) {
              }
              socket.close();
				    } else {
				      synchronized(Httpd.this) {
				        _threadCount++;
				      }
				      // Launch a thread to handle the request
				  		new Thread() {
				  		  public void run() {
				  		    handleRequest(socket);
                  synchronized(Httpd.this) {
                    _threadCount--;
                 }
                 if( goodbyeOccurred)
                  server.kill();
				  		  }
				  		}.start();
				    }
			    }
			  } catch(Exception e) {
          if( MiniWebSvr.DEBUG) {
            if( e.getMessage().toLowerCase().indexOf("socket") != -1 && e.getMessage().indexOf("closed") != -1) {
              System.out.println("MiniWebSvr: terminating");
            } else
              e.printStackTrace();
          }
			  }
    }

     void handleRequest(Socket socket) {

      String path = "";       
      String req = null;
      String rp = null;
      BufferedReader in = null;
      try {
        in = new BufferedReader(
                   new InputStreamReader(
                      socket.getInputStream()));

          // Accept lines from the caller to fetch the GET request, the file to 
          // be retrieved. We don't care what else is sent.
          while(true)
          {
            String line = in.readLine();
            
            // Reached end of stream or end of the headers
            
            if( line == null || line.length() < 1 )
              break;
            
            // Process the request line
            
            if( line.startsWith("GET /") ) {
              // Extract the filename.
              // Example: "GET /panel.html HTTP/1.0" => "panel.html"
              
              int x;
              
              if (( x = line.indexOf(" HTTP/") ) > -1 ) {
                if( MiniWebSvr.DEBUG)
                  System.out.println("MiniWebSvr: " + line);
                
                req = line.substring("GET /".length(), x );
              }
            }
          }
                    
          // Look for GOODBYE request. Kill the server if we receive that one.
          if( req.indexOf("GOODBYE") != -1) {
            goodbyeOccurred = true;
            socket.close();
            return;
          }
          
          int i;
          
          // Look for new root path	
          if( (i = req.indexOf("ROOTPATH=")) != -1) {
            int max = req.indexOf("&", i);
            
            if( max == -1)	
              max = req.length();
            
            rp = MiniWebSvr.reformat(req.substring(i + "ROOTPATH=".length(), max));		
          }
    	    
    	    if( req != null) {
    	      // Ignore extra parameters
    	      int p = req.indexOf('?');
    	      if( p > -1)
    	        req = req.substring(0, p);
    	      
    	      path = req;
    	      
    	      if( rp != null) {
    	        rootPath = rp;
    	      }
    	      	
    	      // Check if we need to prepend the root path (used for external files)
    	      if( rootPath != null)
    	        path = rootPath + "/" + req;
  
    	      // Open file
    	      File file = new File(path);
    	      if( rootPath != null && !MiniWebSvr.isBelow(new File(_rootPath + "/"), file))
    	        throw new IOException("Outside of root path: " + req);
    	      FileInputStream fin = new FileInputStream(file);
    				FilterInputStream bin = new BufferedInputStream(fin);
    				byte [] buff = new byte[MiniWebSvr.BLOCK_SIZE];
    		  	int n;
                    
              // Write out the HTTP response header
              OutputStream out = socket.getOutputStream();
          		BufferedOutputStream bout = new BufferedOutputStream(out);            
        			bout.write( ("HTTP/1.0 200 OK\r\nServer: "+MiniWebSvr.SERVER_VERSION+"\r\nContent-Type: "+getContentType(req)+"\r\n"
        						+"Content-Length: " + file.length()+"\r\n"
        						+"Connection: Keep-Alive\r\n\r\n" ).getBytes());
        			
        			// Send file
        			try {
        				while(( n = bin.read(buff)) > 0)
        					bout.write(buff, 0, n);
        			} finally {
        				bin.close();
        			}
  
              if( n != -1)
                bout.write( buff, 0, n);
              bout.close();
            }    	        		              
            socket.close();
      } catch( Exception e ) {
        if( MiniWebSvr.DEBUG )
          System.out.println("MiniWebSvr: warning on file " + path);
        
        try {
          // Forward "404 Not found" to the caller
          OutputStream out = socket.getOutputStream();
          out.write( ("HTTP/1.0 404 Not Found\r\nServer: "+MiniWebSvr.SERVER_VERSION+"\r\nConnection: close\r\n\r\n").getBytes());
          out.close();
          socket.close();
        } catch( Exception ignore ) {
        }
      }
    }
	}
	
	/////////////// Applet code /////////////

	// Static area
	static final int MAX_THREAD_COUNT = 5;
	static final String SERVER_VERSION = "MiniWebSvr 1.0";
	static final int BLOCK_SIZE = 32768;			// Block size for stream transfer

	// Max number of port retries
	private static int MAX_TRIES = 10;
	
	private static boolean DEBUG = false;

	/**
	 * Content type map
	 */
	private static final Hashtable _ContentTypeMap = new Hashtable();
	//////////////////////////////// Content Type ////////////////////////////////////

	private static String getContentType(String fileName) {
		String ct = "application/octet-stream";
		int i = fileName.lastIndexOf('.');
		
		if( i > -1) {
			Object s;
			
			if(( s = _ContentTypeMap.get(fileName.substring(i + 1))) != null)
				ct = (String) s;
		}
		
		return ct;
	}

  // opens a server socket on port described in applet tag
  String createHttpd(Applet applet) {
    try {
      if( _Httpd == null) {
        _Httpd = new Httpd(this, applet);
        _Httpd.start();
        return "http://"+_Httpd._localhostAddress+":"+_Httpd._socket.getLocalPort();
      } else
        return "Already started";
    } catch(Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  void kill() {
    try {
      _Httpd._socket.close();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  public void init() {
  }
  
  public void destroy() {
  }
  
  /**
   * Launch the embedded server and report its port to JavaScript.
   */
  public void start() {
		SecurityManager sm = System.getSecurityManager();

    PrivilegeManager.enablePrivilege("UniversalFileRead");
    PrivilegeManager.enablePrivilege("UniversalFileWrite");
    PrivilegeManager.enablePrivilege("UniversalConnect");
    
    try {
      sm.checkPropertiesAccess();
    } catch (SecurityException ex) {
      // Report the failure to JavaScript via Integer(0)
      JSObject win = JSObject.getWindow(this);
      win.call("setPort" , new Integer[] {0} ); 

      return;
    }

  	String debugStatus = getParameter("DEBUG");
  	
  	if( debugStatus != null && !debugStatus.equals(""))
  		DEBUG = true;
  	
  	// Root directory of the served files
  	
  	String rp = getParameter("ROOTPATH");
  	
  	if( rp != null && rp.length() != 0)
  		MiniWebSvr.rootPath = reformat( rp );
  	  	
  	// Launch server here
  	String port = getParameter("PORT");
  	
  	if( port != null && port.length() != 0) {
  		try {
  			_port = Integer.parseInt(port);
  			createHttpd(this);
  		} catch (Exception e) {
			e.printStackTrace();
  		}
  	} else {
	  	// Dynamic allocation
	  	int t;
	  	
	  	for( t = MiniWebSvr.MAX_TRIES; t > 0; t--) {
	  		try {
	  			// Random port: 5000 <= port < 10000
	  			_port = (int) (Math.random()*5000.0) + 5000;
  				_Httpd = new Httpd(this, this);
  				// Report the chosen port to JavaScript
          JSObject win = JSObject.getWindow(this);
          win.call("setPort" , new Integer[] {_port} );
  				_Httpd.start();
  				break;
	  		} catch (Exception e) {
	  			if( MiniWebSvr.DEBUG)
	  				e.printStackTrace();
	  		} 
	  	}
	  	
	  	if( t == 0) {
	  		if( MiniWebSvr.DEBUG)
	  			System.out.println("Cannot start web server");
	  		return;
	  	}		
		}
  }
 	
 	public void stop(){
 		if (_Httpd != null) {
      kill();
      _Httpd = null;
    }
  }
  
  static
  {
		_ContentTypeMap.put("class","application/octet-stream");
		_ContentTypeMap.put("css","text/css");
		_ContentTypeMap.put("gif","image/gif");
		_ContentTypeMap.put("htm","text/html");
		_ContentTypeMap.put("html","text/html");
		_ContentTypeMap.put("shtml","text/html");
		_ContentTypeMap.put("jpg","image/jpeg");
  }
}
