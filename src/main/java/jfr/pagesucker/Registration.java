package jfr.pagesucker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jfr.awt.MessageDialog;
import jfr.html.Parser;
import jfr.util.Alphabet;
import jfr.util.StringUtils;

import unnamed.Main;

// This class handles registering the
// copy in memory, as well as loading
// and saving the registration info to
// a file.

// The algorithm uses a table of 256
// values in the range 0..255 as a key.

public class Registration {

  // Note that we're using 2 key values
  // during checksum computation
  // (CHECKSUM_START_VALUE, CHECKSUM_OFFSET).

  private static final int CHECKSUM_START_VALUE = 5916;

  // Secret key table (placeholder values)
  private static final int[] secret_key_table = new int[256];

  /**
   * The same key both encodes and decodes the registration file, so changing it makes existing
   * files unreadable.
   */
  private static final int REG_FILE_KEY = 8253;

  public static void showRegistrationDialog () {
    // Allocate a local StringBuffer instance
    // to hold the user name
    StringBuffer name = new StringBuffer();
    // Also allocate a local StringBuffer instance
    // to hold the user registration number
    StringBuffer number = new StringBuffer();

    // Show the dialog over and
    // over until either the user
    // quits, or valid registration
    // data was entered.
    while(true) {
      // These are declared inside the loop so that each attempt saves a fresh copy of the
      // checksums.
      int old_reg_checksum1;
      int old_reg_checksum2;

      // Allocate a new dialog
      RegistrationDialog dialog = new RegistrationDialog(Main.sucker.frame_control,
                                                         PageSucker.registration_name,
                                                         PageSucker.registration_number);
      // Transfer name and number to the local buffers.
      // If the user exits the dialog by quitting,
      // handle() will return false.
      if(!dialog.handle(name, number)) {
        // We warn the user that using
        // the dialog without registering
        // means he's running the
        // demo version (in case he wasn't
        // aware of that).
        if(PageSucker.registration_name == null)
          new MessageDialog(Main.sucker.frame_control, "You have chosen to use the demo version of PageSucker. You'll find that certain functions are disabled in that version, but simple Web sites can still be downloaded.\n\nYou can unlock the whole power of PageSucker at any time by registering. The shareware fee is USD 10.- for a single user license. See the ReadMe file for more details.", (byte) 2).handle();
        // Quit dialog
        break;
      }
      // Convert to strings
      String name_string = name.toString();
      String number_string = number.toString();
      // Clean up both strings using the
      // standard alphabets
      name_string = Parser.alphabet_control_characters.clean(name_string);
      number_string = Parser.alphabet_control_characters.clean(number_string);
      name_string = Parser.alphabet_whitespace.trim(name_string);
      number_string = Parser.alphabet_whitespace.trim(number_string);
      // Store current registration values
      String old_reg_name = PageSucker.registration_name;
      String old_reg_number = PageSucker.registration_number;
      // The checksums are saved because verifyRegistrationData overwrites all four static fields,
      // even when the check fails.
      old_reg_checksum1 = PageSucker.registration_checksum1;
      old_reg_checksum2 = PageSucker.registration_checksum2;
      try {
        // Verify the user's registration data
        verifyRegistrationData(name_string, number_string);
      }
      // Successful registration, which of course
      // happens always by throwing an exception:
      // Set the password strings to their new values
      catch (ArithmeticException e) {
        // A successful check leaves the name and number null, so they must be set here.
        PageSucker.registration_name = name_string;
        PageSucker.registration_number = number_string;
        // Write new name to shareware frame label
        Main.sucker.frame_control.label_reg_name.setText("Registered To: " + name_string);
        // The new label text can change its preferred width. Invalidating the label and validating
        // its parent makes the layout pick up the new size.
        Main.sucker.frame_control.label_reg_name.invalidate();
        Main.sucker.frame_control.label_reg_name.getParent().validate();
        // Save registration file
        saveRegistrationFile(name_string, number_string);
        // Tell the user that he's a nice guy...
        new MessageDialog(Main.sucker.frame_control, "Thank you for supporting the concept of shareware!\nPageSucker has been unlocked.", (byte) 1).handle();
        // ...and exit dialog
        return;
      }
      // Incorrect registration: Inform the user
      catch (Throwable e) {
        // Any exception other than ArithmeticException lands here, including parse errors from a
        // malformed number.
        new MessageDialog(Main.sucker.frame_control, "Sorry, but that is not a valid registration number!\nPlease try again.", (byte) 3).handle();
        // Restore old values, if any existed
        if(old_reg_name != null) {
          // When no earlier registration exists, the fields stay as verifyRegistrationData left
          // them: name and number null, so the copy stays unregistered.
          PageSucker.registration_name = old_reg_name;
          PageSucker.registration_number = old_reg_number;
          PageSucker.registration_checksum1 = old_reg_checksum1;
          PageSucker.registration_checksum2 = old_reg_checksum2;
        }
      }
    }
  }

  // Verify the data in the registration dialog.
  // The result is signalled by exceptions:
  // an ArithmeticException means the data is valid,
  // any other exception means it is not.
  private static void verifyRegistrationData(String name, String number) {
    // Obtain the name string's length
    int name_length = name.length();

    // Check name and number:
    // If either one is empty, quit
    if(name_length == 0 || number.length() == 0)
      throw new StringIndexOutOfBoundsException();

    // Offset applied to the computed checksum
    final int CHECKSUM_OFFSET = 485;

    PageSucker.registration_checksum1 = CHECKSUM_START_VALUE;
    // These interim values never survive a completed check: a parse failure or no match throws out
    // of this method, and a match replaces both checksums below.
    PageSucker.registration_checksum2 = (PageSucker.registration_checksum1 - 23) * 3 + name_length;
    // The name and number are cleared before checking, so any exit leaves the copy unregistered
    // until a caller sets them again.
    PageSucker.registration_name = null;
    PageSucker.registration_number = null;

    // Perform checksum test: We keep a counter initialized to
    // the checksum start value.
    // Each two-digit hex value from the registration number is
    // used to look up the secret key table, XOR'ed with the
    // previous result, and then added to the number value and
    // the current character from the user name (modulo 256).
    // We then add that value to the checksum counter.
    int checksum = CHECKSUM_START_VALUE;
    // The number must hold exactly two hex digits for each name character, followed by a hex
    // checksum. A number that is too short makes substring throw StringIndexOutOfBoundsException.
    // Non-hex text, or nothing left after the pairs, makes parseInt throw NumberFormatException.
    // Both count as invalid.
    int pwd_data;
    int registration_data;
    int secret_key_data;

    // Start key
    pwd_data = name.charAt(0);
    // Walk through name and number strings concurrently
    for(int i = 0; i < name_length; i++) {
      // 2 characters per run
      int j = i * 2;
      // Name data:
      registration_data = name.charAt(i);
      // Compute secret key data
      secret_key_data = Integer.parseInt(number.substring(j, j + 2), 16);
      // Add entry to checksum
      pwd_data = (secret_key_data + (secret_key_table[secret_key_data] ^ pwd_data) + registration_data) % 256;
      // Add to checksum
      checksum += pwd_data;
    }

    // Subtract the offset and store as real checksum
    PageSucker.registration_checksum1 = checksum - CHECKSUM_OFFSET;
    // Now obtain the checksum from the rest of the user number
    PageSucker.registration_checksum2 = Integer.parseInt(number.substring(name_length * 2), 16);

    // If the checksum from the number matches the computed one,
    // the divisor is zero and an ArithmeticException is thrown,
    // which signals a valid registration.
    PageSucker.registration_checksum1 /= PageSucker.registration_checksum1 + CHECKSUM_OFFSET - PageSucker.registration_checksum2;

    // This line runs only when the divisor was nonzero, that is, when the checksums differ.
    PageSucker.registration_checksum1 *= 2;

    // No match: report an invalid registration
    throw new StringIndexOutOfBoundsException();
  }

  private static void saveRegistrationFile(String name_string, String number_string) {
    // Save user name and registration number
    // back to hard disk, so it'll still be there
    // the next time you start PageSucker.
    FileOutputStream fos = null;
    DataOutputStream out_stream = null;

    // Obtain user directory
    String fspec = System.getProperty("user.home", "");
    // A separator is appended only when missing. If user.home is empty, the file name is relative
    // to the working directory.
    if(fspec.length() > 0 && !fspec.endsWith(java.io.File.separator))
      fspec += java.io.File.separator;
    fspec += "PageSuckerRegistration.dat";
    try {
      // Open file using an OutputStream.
      // If the file doesn't exist, it will be created.
      java.io.File file = new java.io.File(fspec);
      // An existing registration file is replaced, not appended to.
      fos = new FileOutputStream(file);
      // The fun starts there,
      // using a slightly obfuscated
      // password/user string pair:
      out_stream = new DataOutputStream(fos);
      // The name and number are joined by a newline, which loadRegistrationFile uses to split them
      // again.
      String encrypted_string = StringUtils.cryptString(name_string + '\n' + number_string, REG_FILE_KEY);
      // We can now just write out
      // the modified name/password
      // string.
      out_stream.writeUTF(encrypted_string);
      // Ensure buffer is flushed
      out_stream.flush();
    }
    catch (IOException e) {
      new MessageDialog(Main.sucker.frame_control, "Couldn't write the registration file.\n"
                        + e.toString(), (byte) 2).handle();
    }
    finally {
      // Close output stream
      try {
        // Closing the DataOutputStream also closes the underlying FileOutputStream. out_stream is
        // null only when opening the file failed.
        if(out_stream != null)
          out_stream.close();
      }
      catch (IOException e) {
        new MessageDialog(Main.sucker.frame_control, "Couldn't close the registration file.\n"
                          + e.toString(), (byte) 2).handle();
      }
    }
  }

  public static boolean loadRegistrationFile() {
    // Load Registration File from the user directory
    FileInputStream fis = null;
    DataInputStream in_stream = null;
    String fspec;
    boolean result = false;

    // Ensure registration data is deleted
    PageSucker.registration_checksum1 = 0;
    PageSucker.registration_checksum2 = 0;
    PageSucker.registration_name = null;
    PageSucker.registration_number = null;

    // Obtain user directory
    fspec = System.getProperty("user.home", "");
    if(fspec.length() > 0 && !fspec.endsWith(java.io.File.separator))
      fspec += java.io.File.separator;
    fspec += "PageSuckerRegistration.dat";
    try {
      // Open the file using an InputStream
      java.io.File file = new java.io.File(fspec);
      // A missing file throws FileNotFoundException, and the method then returns false.
      fis = new FileInputStream(file);
      in_stream = new DataInputStream(fis);
      // Read entire registration info string
      String data = in_stream.readUTF();
      // Decoding uses the same key and routine as saveRegistrationFile.
      StringBuffer data_buffer = new StringBuffer(StringUtils.cryptString(data, REG_FILE_KEY));
      // We now have the user name and number
      // in sight.
      // Split the string at the line break
      // into user name and number.
      data_buffer.reverse();
      String name = Parser.alphabet_not_eol.spanBackAndRemove(data_buffer);
      Alphabet.readFromEnd(data_buffer);
      data_buffer.reverse();
      String number = data_buffer.toString();
      // Finally re-verify user name and registration number
      try {
        // Data read from the file passes the same check as typed data, so an altered file only
        // yields an unregistered state.
        verifyRegistrationData(name, number);
      }
      // Successful registration, which of course
      // happens always by throwing an exception:
      // Set the password strings to their new values
      catch (ArithmeticException e) {
        PageSucker.registration_name = name;
        PageSucker.registration_number = number;
        result = true;
      }
      catch (Throwable e) {
        // Simply ignore any errors
      }
    }
    catch (FileNotFoundException e) {
      // Simply ignore missing file
    }
    catch (IOException e) {
      // We cannot really do much here...
    }
    finally {
      // Close input stream
      try {
        if(in_stream != null)
          in_stream.close();
      }
      catch (IOException e) { }
    }
    return(result);
  }

}
