/*
 * Gson reads a device-code reply into this class, mapping its snake_case JSON keys onto camelCase
 * fields. Lombok generates the accessors, equals, hashCode and both constructors.
 */
package com.github.cyvotia.github;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class DeviceCodeResponse {
  @SerializedName("device_code")
  private String deviceCode;
  @SerializedName("user_code")
  private String userCode;
  @SerializedName("verification_uri")
  private String verificationUri;
  @SerializedName("expires_in")
  private long expiresIn;
  @SerializedName("interval")
  private long intervalSeconds;
}
