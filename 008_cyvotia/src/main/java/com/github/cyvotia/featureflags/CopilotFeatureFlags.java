/*
 * Holds five immutable boolean feature switches; Lombok's @Value generates the constructor and
 * getters.
 */
package com.github.cyvotia.featureflags;

import lombok.Value;

@Value
public class CopilotFeatureFlags {
  boolean selfSignedCertificatesEnabled;
  boolean restrictedTelemetryEnabled;
  boolean snippyEnabled;
  boolean chatEnabled;
  boolean chatJetBrainsEnabled;

  public boolean hasChatFlags() {
    return chatEnabled && chatJetBrainsEnabled;
  }
}
