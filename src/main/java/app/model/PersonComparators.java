/*
 * Supplies three shared comparators for sorting Person lists: by name ignoring case, by timestamp
 * newest first, and by score lowest first.
 */
package app.model;

import java.util.Comparator;

public class PersonComparators {
    public static Comparator<Person> byName = new Comparator<Person>() {
          @Override
          public int compare(Person p1, Person p2) {
              // Lowercasing both names before compareTo makes "bob" and "Bob" compare equal; a
              // null name throws NullPointerException.
              String first = p1.getName().toLowerCase();
              String second = p2.getName().toLowerCase();
              return first.compareTo(second);
          }
    };
    public static Comparator<Person> byTimestamp = new Comparator<Person>() {
        @Override
        public int compare(Person p1, Person p2) {
            // The operands are reversed here. With timestamps 5 and 9, p2 is larger, so it returns
            // 1 and places the later person first.
            if (p2.getTimestamp() > p1.getTimestamp()) {
                return 1;
            } else if (p2.getTimestamp() == p1.getTimestamp()) {
                return 0;
            } else {
                return -1;
            }
        }
    };
    public static Comparator<Person> byScore = new Comparator<Person>() {
          @Override
          public int compare(Person p1, Person p2) {
              if (p1.getScore() > p2.getScore()) {
                  return 1;
              } else if (p1.getScore() == p2.getScore()) {
                  return 0;
              } else {
                  return -1;
              }
          }
    };
}
