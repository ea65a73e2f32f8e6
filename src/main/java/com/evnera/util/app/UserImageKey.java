/*
 * Builds user image cache keys, e.g. id 42 gives "user_image_id_42".
 */
package com.evnera.util.app;

public class UserImageKey
{
  public static String makeUserImageKey(long imageId)
  {
    return "user_image_id_" + imageId;
  }
}
