/*
 * Identifies a cached status reply by id, deviceId and venderId. Fields are set only in the
 * constructor, so equals and hashCode stay stable while an instance is a map key.
 */
package com.welnotix.cert.tmc;

public class CacheKey {
  private String id;
  private String deviceId;
  private String venderId;

  public CacheKey(String id, String deviceId, String venderId) {
    this.id = id;
    this.deviceId = deviceId;
    this.venderId = venderId;
  }

  /**
   * Compares each field null-safely. The exact-class check means a subclass instance is never
   * equal to this class.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || CacheKey.class != o.getClass()) {
      return false;
    }

    CacheKey cacheKey = (CacheKey) o;

    if (id != null ? !id.equals(cacheKey.id) : cacheKey.id != null) {
      return false;
    }
    if (deviceId != null ? !deviceId.equals(cacheKey.deviceId) : cacheKey.deviceId != null) {
      return false;
    }
    return !(venderId != null ? !venderId.equals(cacheKey.venderId) : cacheKey.venderId != null);

  }

  /**
   * Null fields count as 0 and are combined with 31, matching equals.
   */
  @Override
  public int hashCode() {
    int result = id != null ? id.hashCode() : 0;
    result = 31 * result + (deviceId != null ? deviceId.hashCode() : 0);
    result = 31 * result + (venderId != null ? venderId.hashCode() : 0);
    return result;
  }
}
