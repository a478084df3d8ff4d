/*
 * Starts one TPFtoolMain server for the whole class, then runs TPFtoolClient or XMLTPFtoolClient
 * as child java processes against it and checks their exit codes, stdout and stderr. startServer
 * must run first, because run writes serverPort into the preference file that each client reads
 * from its TPFPROJ folder. Each test gets a fresh temporary folder, and every run call overwrites
 * the files in it, so out and err hold only the last run's output.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs both clients as separate java processes against the stand-in server.
public class TPFtoolClientTest
{

  /**
   * Resolved against the working directory; the server and both clients load their classes from
   * here.
   */
  private static final String CLASSES = new File("target/classes").getAbsolutePath();
  private static final String JAVA = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";

  private static Process server;
  private static int serverPort;

  @Rule
  public TemporaryFolder tpfproj = new TemporaryFolder();

  private String out;
  private String err;

  @BeforeClass
  public static void startServer() throws IOException
  {
    // Port "0" lets the system pick a free port; stderr is discarded so the server never blocks on
    // an unread pipe.
    server = new ProcessBuilder(JAVA, "-Dfile.encoding=UTF-8", "-cp", CLASSES, "com.ibm.tpf.core.TPFtoolMain", "0")
      .redirectError(ProcessBuilder.Redirect.DISCARD).start();
    String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    // Blocks until the server prints its first line, then takes the text after the last space,
    // e.g. "listening on port 51234" gives 51234.
    serverPort = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
  }

  @AfterClass
  public static void stopServer()
  {
    server.destroy();
  }

  //runs a client with TPFPROJ set, its preference file holding port; returns its exit code
  private int run(String port, String input, String... args) throws Exception
  {
    File dir = tpfproj.getRoot();
    // The preference file holds only the port line, so the "abc" case can hand the client a
    // non-numeric port.
    Files.writeString(new File(dir, StringResources.getString("prefFile")).toPath(), port + "\n");
    File outFile = new File(dir, "out.txt");
    File errFile = new File(dir, "err.txt");
    File inFile = new File(dir, "in.txt");
    Files.writeString(inFile.toPath(), input);
    // Four fixed slots come before args, e.g. {"TPFtoolClient","tpftool","help"} gives seven
    // entries with the main class at index 4.
    String[] command = new String[args.length + 4];
    command[0] = JAVA;
    command[1] = "-Dfile.encoding=UTF-8";
    command[2] = "-cp";
    command[3] = CLASSES;
    System.arraycopy(args, 0, command, 4, args.length);
    ProcessBuilder builder = new ProcessBuilder(command)
      .redirectOutput(outFile).redirectError(errFile).redirectInput(inFile);
    // The client reads its preference file and writes its log file under this folder, as the tests
    // check.
    builder.environment().put("TPFPROJ", dir.getPath());
    Process client = builder.start();
    // Asserting the wait first keeps exitValue from throwing on a client that is still running.
    assertTrue("client did not end", client.waitFor(60, TimeUnit.SECONDS));
    out = Files.readString(outFile.toPath());
    err = Files.readString(errFile.toPath());
    return client.exitValue();
  }

  //a port that nothing listens on
  private static int freePort() throws IOException
  {
    // The socket closes when the try block ends, so the returned port is left with no listener.
    try (ServerSocket socket = new ServerSocket(0))
    {
      return socket.getLocalPort();
    }
  }

  //puts a folder where the log file goes, so that it cannot be written
  private void blockLogFile() throws IOException
  {
    // Removes a log file from an earlier run in the same test; newFolder throws if the name
    // already exists.
    new File(tpfproj.getRoot(), StringResources.getString("logFile")).delete();
    tpfproj.newFolder(StringResources.getString("logFile"));
  }

  @Test
  public void commandGetsHelpText() throws Exception
  {
    assertEquals(0, run("" + serverPort, "", "TPFtoolClient", "tpftool", "help", "display"));
    assertEquals("TPFtool received the command: help display\n", out);
    assertTrue(new File(tpfproj.getRoot(), StringResources.getString("logFile")).isFile());
  }

  @Test
  public void commandErrorPaths() throws Exception
  {
    //empty command: the reply's error text and RC
    assertEquals(8, run("" + serverPort, "", "TPFtoolClient", "tpftool"));
    assertEquals("No command was given.\n", out);

    //a port that is not a number
    run("abc", "", "TPFtoolClient", "tpftool", "help");
    String prefFile = new File(tpfproj.getRoot(), StringResources.getString("prefFile")).getPath();
    assertTrue(err, err.contains("\"abc\" in " + prefFile + " "));

    //nothing listening: CONNECTION_ERR, -99
    int freePort = freePort();
    // An exit code of -99 is seen by the parent as 157 (256 - 99).
    assertEquals(157, run("" + freePort, "", "TPFtoolClient", "tpftool", "help"));
    assertTrue(err, err.contains("port " + freePort + "."));

    //the log file cannot be written: the command still runs
    blockLogFile();
    assertEquals(8, run("" + serverPort, "", "TPFtoolClient", "tpftool"));
    assertEquals("No command was given.\n", out);
  }

  @Test
  public void xmlRequestAnsweredTagPerLine() throws Exception
  {
    File request = tpfproj.newFile("request.xml");
    // The é checks that the text stays intact through both processes, which run with UTF-8 as
    // their encoding.
    Files.writeString(request.toPath(), "<request>\n  <command>help caf\u00e9</command>\n</request>\n");
    assertEquals(0, run("" + serverPort, request.getPath() + "\n", "XMLTPFtoolClient"));
    String answer = out.substring(out.indexOf("From server:"));
    // The server joins the trimmed lines, and the client prints each tag on its own line with text
    // kept before its closing tag.
    assertTrue(out, answer.contains("\n<reply rc=\"0\">\n<request>\n<command>\nhelp caf\u00e9</command>\n</request>\n</reply>\n"));
  }

  @Test
  public void xmlMissingFile() throws Exception
  {
    String missing = new File(tpfproj.getRoot(), "missing.xml").getPath();
    run("" + serverPort, missing + "\n", "XMLTPFtoolClient");
    assertTrue(out, out.contains("Reading from " + missing + "\n" + missing + " ("));
    assertFalse(out, out.contains("From server:"));

    //the log file cannot be written and the error is logged: CONNECTION_ERR, not a crash
    blockLogFile();
    int freePort = freePort();
    // Empty input means no file name is read, and the client goes straight to the connection
    // attempt.
    assertEquals(157, run("" + freePort, "", "XMLTPFtoolClient"));
    assertTrue(err, err.contains("port " + freePort + "."));
  }
}
