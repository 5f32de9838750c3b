/*
 * Stand-in for the reader's native library libca_readerc, which com.ixneren.encryption loads in
 * its static block. The app calls only that class's Java coding (encode_java, decode_java), so the
 * library needs to exist and load, and declares nothing.
 */
typedef int ca_readerc_stand_in;
