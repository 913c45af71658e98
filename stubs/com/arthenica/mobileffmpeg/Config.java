// Stand-in for mobile-ffmpeg (com.arthenica.mobileffmpeg), which no registry here serves.
package com.arthenica.mobileffmpeg;

public class Config {
    public static final int RETURN_CODE_SUCCESS = 0;
}
