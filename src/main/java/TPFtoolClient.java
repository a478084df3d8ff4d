/*
 * Forwards the command-line arguments, joined into one text line, to a server on the local host
 * and exits with the return code the server sends back. main runs in a fixed order: it opens a log
 * file under the directory named by TPFPROJ, reads the port from the first line of a preference
 * file there, joins the arguments, connects, sends the command, half-closes the socket and reads
 * one serialized Reply. The socket and its streams are static so that closeConnection can release
 * what main opened. The constants -99 and -97 are the client's own exit codes, for connection or
 * stream failures and for a reply that is not a Reply.
 */
import com.ibm.tpf.core.TPFtoolMain.Reply;
import com.ibm.tpf.util.EnvVarResolver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Calendar;

public class TPFtoolClient
{

  /**
   * Set once in main. It stays null if the connection fails, but main exits before closeConnection
   * could reach it.
   */
  private static Socket receiveSocket = null;

  /**
   * Autoflushing writer that carries the single command line to the server.
   */
  private static PrintWriter out = null;
  /**
   * Wraps the socket input and is closed in closeConnection together with the socket.
   */
  private static BufferedReader in = null;

  private static ObjectInputStream objIn = null;

  private static ObjectOutputStream objOut = null;

  private static Reply reply = null;

  private final static int CONNECTION_ERR = -99;
  private final static int USER_ENDED = -98;
  private final static int NULL_REPLY = -97;

  /**
   * Used when the preference file is missing or unreadable. A non-numeric value also leaves this
   * port in place, because parseInt throws before portNum is assigned.
   */
  private static final int DEFAULT_PORT_NUM = 9000;
  //logs nowhere until the log file is opened
  private static PrintStream logStream = new PrintStream(OutputStream.nullOutputStream());
    
  public static void main(String[] args)
  {
    String fromCmdLine = "";        //stores the command sent from command line
    int portNum = DEFAULT_PORT_NUM; //stores the port number to be used for communicating with the server
    String prefFileLocation = "";   //stores the name of the preference file
    String logFileLocation = "";    //stores the log file
    String valueFromFile = "";      //value of the port number read from the preference file. 


    EnvVarResolver resolver  = EnvVarResolver.getInstance();
    String tpfproj = resolver.getEnvVar("TPFPROJ");  
    //initialising the log file
    Calendar rightNow = Calendar.getInstance();
    try
    {
      // Failures while opening the log are ignored, so logStream keeps discarding output.
      logFileLocation = tpfproj + File.separator + StringResources.getString("logFile");
      File logFile = new File( logFileLocation);
      if (!logFile.exists())
      {
        logFile.createNewFile();
      }
      // FileOutputStream truncates the file, so each run replaces the previous log, starting with
      // the current time.
      logStream = new PrintStream( new FileOutputStream(logFile)); 
      logStream.print(rightNow.getTime() + "\n");
    }
    catch(FileNotFoundException e)
    {
      //ignored
    }
    catch(IOException e)
    {
      //ignored
    }
    //reading the port number stored in the preference file.
    try
    {
      prefFileLocation = tpfproj + File.separator + StringResources.getString("prefFile");
      File portNumFile = new File (prefFileLocation);
      if (portNumFile != null)
      {
        BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(portNumFile)));
        valueFromFile = br.readLine();
        br.close();
        // Only the first line counts: "9001" gives port 9001. An empty file makes readLine return
        // null, so parseInt throws and the message reports "null".
        portNum = Integer.parseInt(valueFromFile);
      }
      else
      {
        portNum = DEFAULT_PORT_NUM;
      }
    }
    catch(FileNotFoundException e)
    {
      //print out the message and use the default value
      System.err.println(e.getMessage());
      log(e);
    }
    catch(IOException e)
    {
      System.err.println(e.getMessage());
      log(e);
    }
    catch (NumberFormatException e)
    {
      // The template takes the bad value at $0 and the file path at $1.
      String msg = StringResources.getString("InvalidPortNum");
      msg = substitute(msg, "$0", valueFromFile);
      msg = substitute(msg, "$1", prefFileLocation);
      System.err.println(msg);
      log(e, msg);
    }
    //getting the command line argument
    logStream.println("Getting arguments from client...");
    if (args.length != 0)
    {
      //check first word. if it is "tpftool", discard it. The rest should be the real command
      int i = 0;
      // For example ["tpftool", "build", "x"] becomes "build x ", and the trailing space is
      // trimmed when the command is sent.
      if (args[0].equalsIgnoreCase("tpftool"))
      {
        //ignore the first argument
        i = 1;
      }
      for (; i < args.length; i++)
      {
        fromCmdLine += args[i] + " ";
        logStream.println(args[i] + " ");
      }
    }
    logStream.println("Command recevied=" + fromCmdLine);
    //creating socket and writer and reader to send and buffer the output
    String host = "";
    try
    {
      // Connects to the local machine's host name at the chosen port.
      host = InetAddress.getLocalHost ().getHostName();
      receiveSocket = new Socket(host, portNum);
      out =
        new PrintWriter(receiveSocket.getOutputStream(), true);
      in =  
        new BufferedReader(
            new InputStreamReader (receiveSocket.getInputStream()));
      logStream.println("Created writer and reader from IOstream.");
    }
    catch(UnknownHostException e)
    {
      String msg = StringResources.getString("UnknownHost");
      msg = substitute(msg, "$0", host);
      System.err.println(msg);
      log(e, msg);
      // Exiting here keeps the later code from using a null socket or writer.
      System.exit(CONNECTION_ERR);
    }
    catch(IOException e)
    {
      String msg = StringResources.getString("ConnectionError");
      msg = substitute(msg, "$0", host);
      msg = substitute(msg, "$1", portNum + "");
      System.err.println(msg);
      log(e, msg); 
      System.exit(CONNECTION_ERR);
    }
 
    try
    {
      logStream.println("Sending command to server.");
      out.println(fromCmdLine.trim());
      // Sends end-of-stream so the server knows the command is complete, while the input side
      // stays open for the reply.
      receiveSocket.shutdownOutput();

      logStream.println("Finished sending command to server. Waiting for Reply.");

      //waiting for the reply
      objIn = new ObjectInputStream(receiveSocket.getInputStream());
      // The ObjectInputStream constructor blocks until the server's stream header arrives. Then
      // exactly one object is read.
      Object obj = objIn.readObject();
      logStream.println("Reply received.");

      //check to make sure reply is not null.
      if((obj!=null) && (obj instanceof Reply))
      {
        reply = (Reply)obj;

        if (reply.getErrorMsg()!=null)
        {
          System.out.println(reply.getErrorMsg());
        }
        if (reply.getHelpMsg() != null)
        {
          System.out.print(reply.getHelpMsg());
        }
        // The connection is closed before exiting. The process exit code is the server's RC, so RC
        // 0 exits with 0.
        closeConnection();
        logStream.print("Client returned with RC =" + reply.getRC());
        System.exit(reply.getRC());
      }
      else
      {
        closeConnection();
        logStream.print("reply==null. Client did not return with reply's RC");
        System.exit(NULL_REPLY);
      }
    
    }
    
    catch(OptionalDataException e)
    {
      // Each read failure prints its message, logs the trace and exits with -99.
      System.out.println(e.getMessage());
      log(e);
      System.exit(CONNECTION_ERR);
    }
    catch(ClassNotFoundException e)
    {
      System.out.println(e.getMessage());
      log(e);
      System.exit(CONNECTION_ERR);
    }
    catch(IOException e)
    {
      System.out.println(e.getMessage());
      log(e);
      System.exit(CONNECTION_ERR);
    }
    
    
  }

  /**
   * Each close failure is logged rather than thrown, so the later closes still run.
   */
  private static void closeConnection()
  {
    logStream.println("Closing connection.");
    out.close();
    
    try
    {
      in.close();
    }
    catch(IOException e)
    {
      log(e);
    }
    try{
      receiveSocket.close();
    }
    catch(IOException e)
    {
      log(e);
    }
  }

  /**
   * Replaces only the first occurrence: "Port $0 in $1" with "$0" and "x" gives "Port x in $1".
   * The template must contain the placeholder, otherwise indexOf returns -1 and substring throws.
   */
  private static String substitute(String msg, String placeHolder, String value)
  {
    return msg.substring(0, msg.indexOf(placeHolder)) + value
    + msg.substring(msg.indexOf(placeHolder) + placeHolder.length());
  }
  private static void log(Exception e)
  {
    e.printStackTrace(logStream);
  }
  /**
   * Writes the message line before the stack trace.
   */
  private static void log(Exception e, String msg)
  {
    logStream.print(msg + "\n");
    log(e);
  }
}
