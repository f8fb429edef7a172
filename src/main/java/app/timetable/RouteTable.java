/*
 * Builds a route table from one comma-separated line of at least five fields. Codes and flags are
 * split on '|'. When groupSpec is non-empty, its lines are read through
 * TimetableRepository.readCsvLines and each non-empty line becomes a group name with an empty
 * value list, which getValue fills on demand.
 */
package app.timetable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RouteTable {
  public String label;
  public String groupSpec;
  public String codes;
  public List<String> codeList;
  public String flags;
  public List<String> flagList;
  public List<String> groupNames;
  public List<List<String>> groupValues;

  public RouteTable(String line) {
    String[] parts = line.split(",", -1);
    String name = parts[0];
    codes = parts[1];
    label = parts[2];
    groupSpec = parts[3];
    flags = parts[4];
    // The pipe is escaped because split takes a regex; Arrays.asList gives fixed-size lists, so
    // add or remove on codeList or flagList throws.
    codeList = Arrays.asList(codes.split("\\|"));
    flagList = Arrays.asList(flags.split("\\|"));
    if (!DateUtils.isEmpty(groupSpec)) {
      String[] lines = TimetableRepository.readCsvLines(groupSpec);
      groupNames = new ArrayList<>(lines.length);
      groupValues = new ArrayList<>(lines.length);
      for (String raw : lines) {
        if (!DateUtils.isEmpty(raw)) {
          groupNames.add(raw);
          groupValues.add(new ArrayList());
        }
      }
    }
  }

  // Values of a group are split lazily on first access
  public float getValue(int index, int slot) {
    // Only usable when groupSpec was non-empty, since groupValues is otherwise left null. For
    // example, a group line "1.5,2,3" read at slot 1 returns 2.0.
    List values = groupValues.get(index);
    if (values.size() == 0) {
      values.addAll(Arrays.asList(groupNames.get(index).split(",")));
    }
    return Float.parseFloat((String)values.get(slot));
  }
}
