/*
 * Log levels, each pairing a display tag with a number: VERBOSE is 2 and ASSERT is 7, rising with
 * severity, and DISABLE uses Integer.MAX_VALUE so it sits above every other level.
 */
package cn.com.telnotor.logger;

/**
 * 日志级别
 */
public enum FWLogLevel {
  ASSERT("Assert", 7),
  ERROR("Error", 6),
  WARN("Warning", 5),
  INFO("Info", 4),
  DEBUG("Debug", 3),
  VERBOSE("Verbose", 2),
  DISABLE("Disable", Integer.MAX_VALUE);
  
  /**
   * 获取日志级别字符串表示
   * @return 日志级别字符串
   */
  public String getTag() {
    return tag;
  }
  
  /**
   * 获取日志级别
   * @return 日志级别
   */
  public int getLevel() {
    return level;
  }
  
  FWLogLevel(String tag, int level) {
    this.tag = tag;
    this.level = level;
  }
  
  private String tag;
  private int level;
}
