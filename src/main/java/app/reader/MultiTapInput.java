package app.reader;

import z.playw.commandos.Mid;

public final class MultiTapInput {
   public StringBuffer text;
   public char ch;
   public boolean hasChar;
   private int lastDigit;
   public byte kind;
   private char[][] keyMap;
   private short readPos;


   public boolean shiftEnabled;
   private byte[] kindBuffer;
   public boolean enabled;
   private char[] charBuffer;
   private short writePos;

   private boolean committing;
   private int maxLength;
   private int cycleIndex;
   private long lastPressTime;

   public MultiTapInput(String spec) {
      this.lastDigit = -1;
      this.enabled = true;
      this.shiftEnabled = true;
      this.hasChar = false;
      this.committing = false;
      this.maxLength = 0;
      this.cycleIndex = 0;
      this.parseKeyMap(spec);
   }

   // The spec lists the characters of each digit key, separated by '^'.
   private void parseKeyMap(String spec) {
      char[][] map = new char[10][];
      String[] parts = GameCanvas.splitString(spec,'^');

      for(int key = 0; key < map.length; ++key) {
         String part;
         if ((part = parts[key]) != null) {
            map[key] = new char[part.length()];

            for(int j = 0; j < part.length(); ++j) {
               map[key][j] = part.charAt(j);
            }
         } else {
            map[key] = new char[0];
         }
      }

      this.initBuffers(map, 60);
      this.committing = false;
      this.cycleIndex = 0;
      this.text = null;
   }

   public final synchronized void resetRead() {
      this.readPos = this.writePos;
      this.hasChar = false;
   }

   // Key events are kept in a ring buffer of the given size.
   private void initBuffers(char[][] map, int size) {
      this.keyMap = map;
      this.writePos = (short)(this.readPos = 0);
      this.kindBuffer = new byte[size];
      this.charBuffer = new char[size];
      this.hasChar = false;
   }

   public final synchronized char readChar() {
      if (!this.hasChar) {
         return '\u0008';
      } else {
         this.kind = this.kindBuffer[this.readPos];
         this.ch = this.charBuffer[this.readPos];
         this.advanceRead();
         return this.ch;
      }
   }

   public final synchronized void pressKey(int keyCode) {
      if (this.enabled) {
         if (this.committing) {
            this.commitKey(keyCode);
         } else {
            int digit;
            byte keyKind;
            char keyChar;
            if ((digit = digitFor(keyCode)) != -1) {
               keyKind = 0;
               keyChar = "0123456789*#".charAt(digit);
            } else {
               char mapped;
               if ((mapped = Mid.mapKeyCode(keyCode)) == '\b') {
                  return;
               }

               keyKind = 0;
               keyChar = mapped;
            }

            this.enqueue(keyKind, keyChar);
         }
      }
   }

   public final synchronized void releaseKey(int keyCode) {
      if (this.shiftEnabled && !this.committing) {
         int digit;
         byte keyKind;
         char keyChar;
         if ((digit = digitFor(keyCode)) != -1) {
            keyKind = 1;
            keyChar = "0123456789*#".charAt(digit);
         } else {
            char mapped;
            if ((mapped = Mid.mapKeyCode(keyCode)) == '\b') {
               return;
            }

            keyKind = 1;
            keyChar = mapped;
         }

         this.enqueue(keyKind, keyChar);
      }
   }

   private synchronized void commitKey(int keyCode) {
      int digit;
      if ((digit = digitFor(keyCode)) != -1) {
         this.cycleKey(digit);
      } else {
         char mapped;
         if ((mapped = Mid.mapKeyCode(keyCode)) != '\b') {
            this.enqueue((byte)0, mapped);
         }

      }
   }

   private static int digitFor(int keyCode) {
      switch(keyCode) {
         case 35:
            return 11;
         case 42:
            return 10;
         case 48:
            return 0;
         case 49:
            return 1;
         case 50:
            return 2;
         case 51:
            return 3;
         case 52:
            return 4;
         case 53:
            return 5;
         case 54:
            return 6;
         case 55:
            return 7;
         case 56:
            return 8;
         case 57:
            return 9;
         default:
            return -1;
      }
   }

   // Repeated presses of the same key within a second cycle through its characters.
   private void cycleKey(int digit) {
      long now = System.currentTimeMillis();
      if (digit >= 0 && digit < this.keyMap.length && this.keyMap[digit].length > 0) {
         if (digit == this.lastDigit && this.lastPressTime + 1000L > now && this.keyMap[digit].length > 1) {
            this.deleteLast();
            this.cycleIndex = (this.cycleIndex + 1) % this.keyMap[digit].length;
         } else {
            this.cycleIndex = 0;
            if (this.text.length() >= this.maxLength) {
               this.text.deleteCharAt(this.maxLength - 1);
            }
         }

         this.text.append(this.keyMap[digit][this.cycleIndex]);
         this.lastPressTime = now;
         this.lastDigit = digit;
      }
   }

   private void deleteLast() {
      if (this.text.length() > 0) {
         this.text.deleteCharAt(this.text.length() - 1);
      }
   }

   private void enqueue(byte keyKind, char keyChar) {
      this.kindBuffer[this.writePos] = keyKind;
      this.charBuffer[this.writePos] = keyChar;
      ++this.writePos;
      if (this.writePos == this.charBuffer.length) {
         this.writePos = 0;
      }

      this.hasChar = true;
   }

   private void advanceRead() {
      ++this.readPos;
      if (this.readPos == this.charBuffer.length) {
         this.readPos = 0;
      }

      this.hasChar = this.readPos != this.writePos;
   }
}
