package com.zalterio.camera.example;

public final class R {
  private R() {}
}
