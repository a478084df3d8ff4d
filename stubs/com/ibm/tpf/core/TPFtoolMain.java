// Stand-in for TPFtoolMain, the command server of the host program that the TPFtool
// clients talk to. That host program can't be had here: this plain stand-in only answers
// what the clients send, a command line with a Reply object and an XML request with XML text.
package com.ibm.tpf.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TPFtoolMain
{

  private static final int DEFAULT_PORT_NUM = 9000;
  private static final int NO_COMMAND = 8;

  public static void main(String[] args) throws IOException
  {
    int portNum = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT_NUM;
    ServerSocket server = new ServerSocket(portNum, 50, InetAddress.getLocalHost());
    System.out.println("TPFtoolMain stand-in listening on port " + server.getLocalPort());
    while (true)
    {
      Socket socket = server.accept();
      try
      {
        answer(socket);
      }
      catch (IOException e)
      {
        System.err.println(e.getMessage());
      }
      finally
      {
        socket.close();
      }
    }
  }

  private static void answer(Socket socket) throws IOException
  {
    //the client closes its output once it has sent all; line breaks are dropped
    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
    String request = "";
    for (String line = in.readLine(); line != null; line = in.readLine())
    {
      request += line.trim();
    }
    if (request.startsWith("<"))
    {
      PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
      out.println("<reply rc=\"0\">" + request + "</reply>");
      return;
    }
    Reply reply;
    if (request.equals(""))
    {
      reply = new Reply(NO_COMMAND, "No command was given.", null);
    }
    else
    {
      reply = new Reply(0, null, "TPFtool received the command: " + request + "\n");
    }
    ObjectOutputStream objOut = new ObjectOutputStream(socket.getOutputStream());
    objOut.writeObject(reply);
    objOut.flush();
  }

  public static class Reply implements Serializable
  {

    private static final long serialVersionUID = 1L;

    private int rc;
    private String errorMsg;
    private String helpMsg;

    public Reply(int rc, String errorMsg, String helpMsg)
    {
      this.rc = rc;
      this.errorMsg = errorMsg;
      this.helpMsg = helpMsg;
    }

    public int getRC()
    {
      return rc;
    }

    public String getErrorMsg()
    {
      return errorMsg;
    }

    public String getHelpMsg()
    {
      return helpMsg;
    }
  }
}
