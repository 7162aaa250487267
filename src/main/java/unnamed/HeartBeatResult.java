/*
 * Immutable value pairing a user agent with a list of used dates. Both are required, and a null
 * throws NullPointerException naming the missing field.
 */
package unnamed;

import java.util.List;

final class HeartBeatResult extends AbstractHeartBeatResult {
  private final String userAgent;
  private final List usedDates;

  HeartBeatResult(String userAgent, List usedDates) {
    if (userAgent == null) {
      throw new NullPointerException("Null userAgent");
    }
    this.userAgent = userAgent;
    if (usedDates == null) {
      throw new NullPointerException("Null usedDates");
    }
    this.usedDates = usedDates;
  }

  @Override
  public List getUsedDates() {
    return usedDates;
  }

  @Override
  public String getUserAgent() {
    return userAgent;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Equal to any AbstractHeartBeatResult, not only this class, whose getters return an equal
    // user agent and date list.
    if (o instanceof AbstractHeartBeatResult) {
      AbstractHeartBeatResult that = (AbstractHeartBeatResult) o;
      return this.userAgent.equals(that.getUserAgent())
           && this.usedDates.equals(that.getUsedDates());
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Starts at 1, then for each field multiplies by 1000003 and XORs in its hash, so the order of
    // the fields changes the result.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= userAgent.hashCode();
    h$ *= 1000003;
    h$ ^= usedDates.hashCode();
    return h$;
  }

  @Override
  public String toString() {
    return "HeartBeatResult{"
        + "userAgent=" + userAgent + ", "
        + "usedDates=" + usedDates
        + "}";
  }

}
