/*
 * Reads an XML file path from standard input, sends that file's full text to a server on the local
 * host and prints the server's text reply with a line break after each '>'. Setup matches the
 * command-line client: a log file under TPFPROJ, a port from the first line of a preference file
 * with 9000 as the default, and a socket to the local host name. Here the reply is read as plain
 * text lines rather than as a serialized object. Any failure after connecting prints the message,
 * closes the connection and exits with -99. A normal run returns from main without an explicit
 * exit code.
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
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Vector;

public class XMLTPFtoolClient
{

  /**
   * Shared by main and closeConnection.
   */
  private static Socket receiveSocket = null;

  /**
   * Autoflushing writer that sends the file text.
   */
  private static PrintWriter osw = null;
  private static BufferedReader in = null;



  //logs nowhere until the log file is opened
  private static PrintStream logStream = new PrintStream(OutputStream.nullOutputStream());

  private static ObjectInputStream objIn = null;

  private static ObjectOutputStream objOut = null;

  private static Reply reply = null;

  /**
   * Exit code for connection failures and for any failure during the exchange.
   */
  private final static int CONNECTION_ERR = -99;
  private final static int USER_ENDED = -98;
  private final static int NULL_REPLY = -97;

  /**
   * Used when the preference file is missing or unreadable, or when its first line is not a
   * number.
   */
  private static final int DEFAULT_PORT_NUM = 9000;
    
  public static void main(String[] args)
  {
    Vector fromCmdLine = new Vector(); //stores the command sent from command line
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
      logFileLocation = tpfproj + File.separator + StringResources.getString("logFile");
      File logFile = new File( logFileLocation);
      if (!logFile.exists())
      {
        logFile.createNewFile();
      }
      // Truncates any earlier log and then records the start time.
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
        // Only the first line is parsed. An empty file gives null, parseInt throws, and port 9000
        // is kept.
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
      // Fills $0 with the bad value and $1 with the file path.
      String msg = StringResources.getString("InvalidPortNum");
      msg = substitute(msg, "$0", valueFromFile);
      msg = substitute(msg, "$1", prefFileLocation);
      System.err.println(msg);
      log(e, msg);
    }
    //getting the command line argument
    
    if (args.length != 0)
    {
      //check first word. if it is "tpftool", discard it. The rest should be the real command
      int i = 0;
      // For example ["tpftool", "a"] stores only "a".
      if (args[0].equalsIgnoreCase("tpftool"))
      {
        //ignore the first argument
        i = 1;
      }
      for (; i < args.length; i++)
      {
        fromCmdLine.add(args[i]);
      }
    }
    //creating socket and writer and reader to send and buffer the output
    String host = "";
    try
    {
      host = InetAddress.getLocalHost ().getHostName();
      receiveSocket = new Socket(host, portNum);
      
      
      in =  
        new BufferedReader(
            new InputStreamReader (receiveSocket.getInputStream()));

      osw = new PrintWriter(receiveSocket.getOutputStream(), true);

    }
    catch(UnknownHostException e)
    {
      String msg = StringResources.getString("UnknownHost");
      msg = substitute(msg, "$0", host);
      System.err.println(msg);
      log(e, msg);
      // Exiting here means later code always runs with an open socket and writers.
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
      System.out.println("Enter the xml file path");
      
      InputStreamReader sysIn = new InputStreamReader(System.in);
      BufferedReader userInput = new BufferedReader(sysIn);
      // Returns the typed line without its terminator. At end of input it returns null, and
      // opening a null path throws into the catch below.
      String xmlFilePath = userInput.readLine();
      
      System.out.println("Reading from " + xmlFilePath);
      InputStreamReader infile = new InputStreamReader(new FileInputStream(xmlFilePath));
      
      String buffer = "";
      
      
      // Reads one char at a time, decoded with the platform default charset, until read returns
      // -1.
      for (int i = infile.read(); i!= -1; i=infile.read())
      {
          
          buffer += (char)i;
      }
     
      infile.close();
     
      System.out.println("The following is sent to TPFtool server: \n" + buffer);
      
      // println appends a line separator, and autoflush pushes it onto the socket.
      osw.println(buffer);
      
      // Signals the end of the request so the server can reply, while the input side stays open.
      receiveSocket.shutdownOutput();

      BufferedReader buffRdr = new BufferedReader(
          new InputStreamReader( receiveSocket.getInputStream() )
      );
      
      System.out.println("From server: \n");
      
      String temp = "";
     
      // Reads until the server closes its side.
      while((temp = buffRdr.readLine()) != null)
      {        
          System.out.println(formatXML(temp));        
      }
      
     
      
      
      closeConnection();
      }
      catch (Exception e)
      {
          System.out.println(e.getMessage());
          closeConnection();
          System.exit(CONNECTION_ERR);
      }
   
  }

  /**
   * Inserts a line break after every '>': "<a><b>x</b></a>" becomes "<a>\n<b>\nx</b>\n</a>\n", and
   * println then adds one more break.
   */
  private static String formatXML(String xmlData)
  {
      if ((xmlData!= null) || ( xmlData.equals("")))
      {
          //a line break after each tag
          return xmlData.replace(">", ">\n");
      }
      
      return xmlData;
  }
  /**
   * Close failures are logged, not thrown, so the socket close still runs.
   */
  private static void closeConnection()
  {
    osw.close();
    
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
   * Replaces only the first occurrence of the placeholder, which must be present, otherwise
   * substring throws on index -1.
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
