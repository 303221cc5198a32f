/*
 * Command line client that fetches one named object from SAS and prints its attributes. The first
 * argument either asks for the version or names the object. The arguments after it pick the mode
 * and list the attribute names. A "-s" flag fetches the object through ServiceLocationRequester;
 * otherwise ObjectRequester fetches it. The result is printed as "name: value" lines, or one
 * attribute's raw bytes in binary mode.
 */
package org.welraria.sas.client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.welraria.sas.schema.Attribute;
import org.welraria.sas.schema.Sas;

/**
 * This is a simple command line client for SAS.
 */
public class Client {

  /**
   * The binary form needs three arguments: the object, the "-b" flag and one attribute name.
   */
  private static final int MIN_ARGS = 3;

  protected Client() {
  }

  public static void main(String[] args) {
    boolean doBinary = false;
    boolean doService = false;

    if (args.length < 1) {
      doUsageAndExit();
    }

    // "-version" counts only as the first argument, and any further arguments are ignored.
    if (args[0].equals("-version")) {
      ObjectRequester requester = new ObjectRequester();
      try {
        String version = requester.getVersion();
        stdOut("SAS Client - Version " + version);
      }
      catch (IOException e) {
        exitWithErrorCode(e);
      }
      return;
    }

    String requestedObject = args[0];

    List<String> attributeNames = new ArrayList<>();
    if (args.length > 1) {
      // Only args[2] is read in binary mode, so any attribute names after it are dropped.
      if (args[1].equals("-b")) {
        doBinary = true;
        if (args.length < MIN_ARGS) {
          doUsageAndExit();
        }
        attributeNames.add(args[2]);
      } else if (args[1].equals("-s")) {
        doService = true;
        for (int i = 2; i < args.length; i++) {
          attributeNames.add(args[i]);
        }
      } else {
        for (int i = 1; i < args.length; i++) {
          attributeNames.add(args[i]);
        }
      }
    }

    Sas sas = null;
    if (doService) {
      ServiceLocationRequester requester = new ServiceLocationRequester();
      try {
        sas = requester.getServiceLocation(requestedObject);
      }
      catch (Exception e) {
        exitWithErrorCode(e);
      }
    } else {
      ObjectRequester requester = new ObjectRequester();
      try {
        sas = requester.getSecureObject(requestedObject);
      }
      catch (Exception e) {
        exitWithErrorCode(e);
      }
    }

    // A failed request has already exited, so this catches a requester that returned null without
    // throwing.
    if (sas == null) {
      stdOut("Failed to retrieve secure object. Object is null.");
      System.exit(1);
    }

    Map<String, Attribute> attributes = sas.getAttributes();

    // With no names given, every attribute is listed. A multi-valued attribute prints one line per
    // value, but a multi-valued objectClass is skipped.
    if (attributeNames.size() == 0) {
      Set<Entry<String, Attribute>> set = attributes.entrySet();
      for (Entry<String, Attribute> entry : set) {
        Attribute attr = entry.getValue();
        if (attr.isSingleValued()) {
          stdOut(attr.getName() + ": " + attr.getSingleStringValue());
        } else {
          List<String> valueList = attr.getStringValueList();
          for (String value : valueList) {
            if (!"objectClass".equals(attr.getName())) {
              stdOut(attr.getName() + ": " + value);
            }
          }
        }
      }
    } else {
      for (String attributeName : attributeNames) {
        Attribute attr = attributes.get(attributeName);
        // A missing name stops the run with exit code 1, after the attributes before it have been
        // printed.
        if (attr == null) {
          stdOut("Attribute [" + attributeName + "] not found.");
          System.exit(1);
        }
        // Text mode prints only the attribute's single string value.
        if (!doBinary) {
          System.out.print(attr.getName() + ": ");
          stdOut(attr.getSingleStringValue());
        } else {
          byte[] bytes = attr.getSingleValue();
          try {
            // The bytes go to standard output as they are, with no name prefix or newline, so they
            // can be piped into a file.
            System.out.write(bytes);
          }
          catch (IOException e) {
            stdOut(e.toString()); 
          }
        }
      }
    }
  }

  private static void doUsageAndExit() {
    stdOut("Usage: sas-client -version                                     OR");    
    stdOut("       sas-client <object> <attribute1> <attribute2> ...       OR");
    stdOut("       sas-client <object> -b <binary attribute>               OR");
    stdOut("       sas-client <service location object> -s <attribute1> <attribute2>...");
    System.exit(1);
  }

  private static void exitWithErrorCode(Exception e) {
    e.printStackTrace();
    System.exit(1);
  }

  private static void stdOut(String message) {
    System.out.println(message);
  }
}
