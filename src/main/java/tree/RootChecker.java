/*
 * Runs shell commands through su, trying "su", "/system/xbin/su" and "/system/bin/su" in that
 * order until an attempt succeeds. isDeviceRooted writes an id command into a su process and looks
 * for uid=0 in the output, keeping the answer in AppState.isRooted so later calls skip probing
 * once it is true. runSuCommand passes command and parameter as arguments, runSuAndCheck judges
 * success by exit code, and runSuAndRead returns the command's output. Each attempt starts a new
 * process, and written lines end with AppState.lineEnd.
 */
package tree;

import android.content.Context;

import au.com.lorsaro.droidset.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class RootChecker {
  private static final String LOG_TAG = ClassNames.getSimpleClassName(RootChecker.class);

  /**
   * Check the output from an id command to determine if the device is rooted.
   * If rooted then there will be a uid=0 entry.
   */
  public static boolean isDeviceRooted(Context context) {
    List<String> commands = new ArrayList<>();
    String command = null;
    Process process = null;
    DataOutputStream os = null;

    for (int i = 0; i < 3; i++) {
      // A true value from an earlier call or an earlier iteration stops further probing; a false
      // value does not.
      if (AppState.isRooted) {
        break;
      }

      switch (i) {
        case 0:
          command = "su";
          break;

        case 1:
          command = "/system/xbin/su";
          break;

        case 2:
          command = "/system/bin/su";
          break;

        default:
          break;
      }

      try {
        process = Runtime.getRuntime().exec(command);
        os = new DataOutputStream(process.getOutputStream());

        // The list is cleared in finally, so each attempt writes only its own line, for example
        // "/system/xbin/su -c id" on the second pass, followed by exit.
        commands.add(command + " -c id");
        for (String currentCommand : commands) {
          os.writeBytes(currentCommand + AppState.lineEnd);

          os.flush();
        }

        os.writeBytes("exit" + AppState.lineEnd);

        os.flush();
        os.close();

        BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;

        while ((line = br.readLine()) != null) {
          if (line != null) {
            // Each line overwrites the flag, so after the loop it reflects whether the last line
            // read contained uid=0.
            AppState.isRooted = line.contains("uid=0");
          }
        }

        br.close();
        process.waitFor();
      } catch (Exception ex) {
        // Any failure, including a missing su binary, counts as not rooted for this attempt and
        // the loop moves on to the next path.
        AppState.isRooted = false;

        String msg = context.getString(au.com.lorsaro.droidset.R.string.system_not_available);
        // The message is built but not logged
        String message = FormatUtils.utcTimestampPrefix() + msg;
      } finally {
        try {
          if (os != null) {
            os.close();
          }

          if (process != null) {
            process.destroy();
          }

          commands.clear();
        } catch (Exception ex) {
          LogUtil.log("Exception: " + ex.fillInStackTrace());
        }
      }
    }

    return AppState.isRooted;
  }

  /*
   * Unlike runSuAndRead and runSuAndCheck, since this does
   * not need to return anything, a shell is not needed.
   * So we don't bother with output streams and readers.
   */
  public static void runSuCommand(String command, String param) throws IOException, InterruptedException {
    String suCommand = null;
    boolean done = false;

    for (int i = 0; i < 3; i++) {
      if (done) {
        break;
      }

      switch (i) {
        case 0:
          suCommand = "su";
          break;

        case 1:
          suCommand = "/system/xbin/su";
          break;

        case 2:
          suCommand = "/system/bin/su";
          break;

        default:
          break;
      }

      try {
        // Passing an array hands command and param to su as separate arguments without a shell;
        // exit code 0 ends the loop, a non-zero code tries the next binary, and if all three exit
        // non-zero the method returns normally.
        int returnValue = Runtime.getRuntime().exec(new String[]{suCommand, command, param}).waitFor();

        done = (returnValue == 0);
      } catch (Exception ex) {
        LogUtil.log("IOException: " + ex.fillInStackTrace());
        // Unlike the other methods, an exception from starting or waiting on a process is
        // rethrown, so a missing binary at the first path ends the whole call rather than trying
        // the others.
        throw ex;
      }
    }
  }

  /*
   * Prepend the given command with su, execute command and check if it was successful.
   * Then check for exit code 0 to return success or fail.
   */
  public static boolean runSuAndCheck(String command) {
    boolean done = false;
    List<String> commands = new ArrayList<>();
    DataOutputStream os = null;

    for (int i = 0; i < 3; i++) {
      if (done) {
        break;
      }

      // done starts true for each attempt and any failure below clears it, so it stays true only
      // when the process exits with code 0.
      done = true;
      String suCommand = null;

      switch (i) {
        case 0:
          suCommand = "su";
          break;

        case 1:
          suCommand = "/system/xbin/su";
          break;

        case 2:
          suCommand = "/system/bin/su";
          break;

        default:
          break;
      }

      try {
        Process process = Runtime.getRuntime().exec(suCommand);

        os = new DataOutputStream(process.getOutputStream());

        commands.add(suCommand + " -c " + command);
        for (String currentCommand : commands) {
          os.writeBytes(currentCommand + AppState.lineEnd);

          os.flush();
        }

        os.writeBytes("exit" + AppState.lineEnd);

        os.flush();
        os.close();

        try {
          int returnValue = process.waitFor();

          if (returnValue != 0) {
            done = false;
          }
        } catch (InterruptedException ex) {
          LogUtil.log("InterruptedException: " + ex.fillInStackTrace());
          done = false;
        }
      } catch (IOException ex) {
        done = false;
        LogUtil.log("IOException: " + ex.fillInStackTrace());
      } finally {
        if (os != null) {
          try {
            os.close();

            commands.clear();
          } catch (IOException ex) {
            LogUtil.log("Exception: " + ex.fillInStackTrace());
          }
        }
      }
    }

    return done;
  }

  /**
   * Prepend the given command with su, execute command and send back a result.
   * Since we are using a shell here, there is no need to send input through an
   * output stream.
   */
  public static String runSuAndRead(String command) {
    BufferedReader is = null;
    StringBuilder result = new StringBuilder();
    boolean done = false;
    String suCommand = null;

    for (int i = 0; i < 3; i++) {
      if (done) {
        break;
      }

      switch (i) {
        case 0:
          suCommand = "su";
          break;

        case 1:
          suCommand = "/system/xbin/su";
          break;

        case 2:
          suCommand = "/system/bin/su";
          break;

        default:
          break;
      }

      try {
        // The whole command is passed to su as a single argument after -c.
        Process process = Runtime.getRuntime().exec(new String[]{suCommand, "-c", command});

        is = new BufferedReader(new InputStreamReader(process.getInputStream()));

        int read;
        char[] buffer = new char[4096];

        // Output is read in 4096-char chunks until end of stream; the builder is shared by all
        // attempts, so text read before a failed attempt stays and the next attempt appends to it.
        while ((read = is.read(buffer)) > 0) {
          result.append(buffer, 0, read);
        }

        is.close();
        process.waitFor();

        // Success here means the output was fully read and the process waited on, whatever its
        // exit code.
        done = true;
      } catch (IOException ex) {
        LogUtil.log("IOException: " + ex.fillInStackTrace());
      } catch (InterruptedException ex) {
        LogUtil.log("InterruptedException: " + ex.fillInStackTrace());
      } finally {
        try {
          if (is != null) {
            is.close();
          }
        } catch (IOException ex) {
          LogUtil.log("IOException: " + ex.fillInStackTrace());
        }
      }
    }

    // Empty output from every attempt gives null; otherwise the collected text is returned with
    // surrounding whitespace trimmed.
    if (result.length() > 0) {
      return result.toString().trim();
    }

    return null;
  }
}
