/*
 * Checks that the Russian resources keep every English string's format placeholders. It parses
 * each strings*.xml in the English and Russian folders into a map from name to placeholders and
 * compares the two maps key by key.
 */
package dev.tracker.app;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RussianStringsTest {
  /**
   * Matches a java.util.Formatter-style specifier: an optional argument index such as 1$, flags,
   * width, precision and a conversion letter, with %% also counted.
   */
  private static final Pattern FORMAT = Pattern.compile("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[a-zA-Z%]");

  @Test public void everyEnglishStringHasARussianTwinWithTheSamePlaceholders() throws Exception {
    Map<String, List<String>> english = placeholders("src/main/res/values");
    Map<String, List<String>> russian = placeholders("src/main/res/values-ru");
    List<String> wrong = new ArrayList<>();
    // A missing Russian name gives null, which never equals a list, so it is reported. Extra
    // Russian names are not checked, and TreeMap order keeps the reported list sorted.
    for (Map.Entry<String, List<String>> entry : english.entrySet())
      if (!entry.getValue().equals(russian.get(entry.getKey()))) wrong.add(entry.getKey());
    assertEquals(Collections.emptyList(), wrong);
  }

  /** Every string name in the folder's strings*.xml, with its sorted format placeholders. */
  private static Map<String, List<String>> placeholders(String folder) throws Exception {
    Map<String, List<String>> found = new TreeMap<>();
    // The folders are resolved relative to the working directory the tests run in.
    for (File file : new File(folder).listFiles((dir, name) -> name.startsWith("strings"))) {
      NodeList strings = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
          .getElementsByTagName("string");
      for (int i = 0; i < strings.getLength(); i++) {
        Element string = (Element) strings.item(i);
        List<String> formats = new ArrayList<>();
        Matcher matcher = FORMAT.matcher(string.getTextContent());
        while (matcher.find()) formats.add(matcher.group());
        // Sorting lets a translation reorder its placeholders, so only the same set with the same
        // counts has to be present.
        Collections.sort(formats);
        // If a name appears in more than one file, the list from the last file read wins.
        found.put(string.getAttribute("name"), formats);
      }
    }
    return found;
  }
}
