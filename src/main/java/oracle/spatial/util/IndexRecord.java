package oracle.spatial.util;

/**
 * One entry of a shapefile index: where a record starts in the main file and the length of its
 * content, both in bytes.
 */
class IndexRecord
{
  /**
   * Both are plain ints, and neither is range-checked here.
   */
  public int offset;
  public int contentLen;
}
