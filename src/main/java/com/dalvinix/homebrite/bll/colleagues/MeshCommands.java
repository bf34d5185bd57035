package com.dalvinix.homebrite.bll.colleagues;

import android.graphics.Color;

import com.dalvinix.homebrite.dal.models.Actions;
import com.dalvinix.homebrite.dal.models.Schedules;
import com.google.common.primitives.Bytes;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import unnamed.MeshTransport;
import unnamed.Logger;

/**
 * All of the mesh commands are defined here.
 */
public final class MeshCommands
{
    /**
     * Classname for log statements
     */
    public static final String TAG = MeshCommands.class.getSimpleName();

    /**
     * Translates the byte into the human readable string representation.
     *
     * @param commandValue
     * @return
     */
    public static String commandName(final byte commandValue)
    {
        // Scans this class's public static final fields that hold a Byte equal to commandValue. A
        // match whose name contains COMMAND is returned at once. A match starting with LIGHT is
        // returned only for 17 or 19, the first bytes of buildLightCommand and the timer commands.
        // Other matches are dropped and the scan goes on. getDeclaredFields gives no fixed order,
        // so when several COMMAND fields match, which one wins is not fixed.
        String name          = null;
        final Class clazz    = MeshCommands.class;

        for (final Field f : clazz.getDeclaredFields())
        {
            final int modifiers = f.getModifiers();

            if (Modifier.isStatic(modifiers) &&
                    Modifier.isPublic(modifiers) &&
                    Modifier.isFinal(modifiers))
            {
                try
                {
                    // Only compare byte fields to the passed in value
                    if ((f.get(null) instanceof Byte) &&
                            (commandValue == (byte)f.get(null)))
                    {
                        name = f.getName();

                        // Found an exact match.
                        if (-1 != name.indexOf("COMMAND"))
                        {
                            break;
                        }

                        // Check for light commands - they do not include "COMMAND" word in it.
                        else if (name.startsWith("LIGHT"))
                        {
                            switch(commandValue)
                            {
                                case 17:
                                case 19:
                                    return name;

                                default:
                                    break;
                            }
                        }

                        name = null;
                    }
                }
                catch (IllegalAccessException e)
                {
                }
                catch (ClassCastException e)
                {
                }
            }
        }

        // If the name has not been found yet, set a default.
        if (null == name)
        {
            // The fallback prints the signed value, e.g. 0xC8 gives UNKNOWN_COMMAND(-56).
            name = String.format(Locale.US, "UNKNOWN_COMMAND(%d)", commandValue);
        }

        return name;
    }

    /**
     * Sends command to the device.
     * @param bleAddress
     * @param commandData
     */
    public static void sendCommand(final int bleAddress, final byte[] commandData)
    {
        MeshTransport.sendCommand(bleAddress, commandData, false);
    }

    /**
     * Returns the level bits without ON flag.
     * @param levelByte
     * @return
     */
    public static int getLevelBits(final byte levelByte)
    {
        // The low 7 bits are the level (0-127), e.g. 0x85 gives 5.
        return levelByte & 0x7F;
    }

    /**
     * Returns the level bits without ON flag.
     * @param levelByte
     * @return
     */
    public static int getLevelBits(final int levelByte)
    {
        // The cast keeps only the low 8 bits first, e.g. 0x185 gives 5.
        return getLevelBits((byte)levelByte);
    }

    /**
     * Returns ON flag.
     * @param levelByte
     * @return
     */
    public static int getOnFlag(final byte levelByte)
    {
        return ((levelByte & 0x80) != 0) ? 1 : 0;
    }

    /**
     * Sets the ON flag in the given level byte.
     * @param levelByte
     * @param newValue
     * @return
     */
    public static int setOnFlag(final byte levelByte, final boolean newValue)
    {
        // The byte is sign-extended before the OR or AND, so only the low 8 bits of the result
        // matter. E.g. (byte)0x05 with true gives 0x85.
        return newValue ? levelByte | 0x80 : levelByte & ~0x80;
    }


    /**
     * Encodes the level with ON flag.
     *
     * @param isOn
     * @param dimLevel
     * @param outColor
     * @return
     */
    public static int encodeLevel(final boolean isOn, final int dimLevel, final AtomicInteger outColor)
    {
        // dimLevel is not masked, so bits above 7 pass through. E.g. on with 50 gives 0xB2 (178);
        // off with 50 stays 50.
        int levelByte = dimLevel;

        // Set the first bit to ON/OFF value.
        if (isOn)
        {
            // Set the level bit
            levelByte = levelByte | 0x80;
        }
        else
        {
            levelByte = levelByte & ~0x80;
        }

        // If the white color is requested, set it now.
        if (null != outColor)
        {
            // Written only when a holder is passed: 0xFFFFFF when on, 0 when off.
            outColor.set((isOn ? 0xFFFFFF : 0));
        }

        return levelByte;
    }


    /**
     * Encodes the level with ON flag.
     *
     * @param isOn
     * @param dimLevel
     * @return
     */
    public static int encodeLevel(final boolean isOn, final int dimLevel)
    {
        return encodeLevel(isOn, dimLevel, null);
    }


    /**
     * Puts the level bits into the given level byte.
     *
     * @param levelByte
     * @param intLevel
     * @return
     */
    public static int mergeLevel(final int levelByte, final int intLevel)
    {
        // Leave the first bit (ON/OFF) as is, use the remaining 7 bits for
        // actual level.
        return (levelByte & 0x80) | (intLevel & 0x7f);
    }

    /**
     * Returns encoded level byte from the ON bit, and the given level.
     * @param isOn
     * @param intLevel
     * @return
     */
    public static int encodeLevelWithValue(final boolean isOn, final int levelByte, final int intLevel)
    {
        // The result depends only on isOn and the low 7 bits of intLevel, e.g. on with intLevel 40
        // gives 0xA8.
        final int levelByteModified = encodeLevel(isOn, levelByte);
        return mergeLevel(levelByteModified, intLevel);
    }


    /**
     * Translates brightness level to color to send.
     *
     * @param intLevel
     * @return
     */
    public static int brightnessToColor(final int intLevel)
    {
        // All bulbs seem to be happy with white color being sent.
        int colorToSend = 0xFFFFFF;

        // 0 gives black and 1-99 a scaled white. 100 gives plain white, and so does any other
        // value, negative or above 100.
        if (0 == intLevel)
        {
            // Send black color to turn light off.
            colorToSend = 0;
        }

        // keep white color for 100 (because 100 means no PWM on LEDs, and white
        // LEDs are much brighter than mixed RGB ones.
        else if (intLevel > 0 && intLevel < 100)
        {
            // HSB = [ hue, saturation, brightness]
            final float[] hsbValues = new float[3];
            Color.colorToHSV(0xFFFFFF, hsbValues);
            // Brightness is (level + 1) / 100, so 1 gives 0.02 and 99 gives 1.0, the same as full
            // white. White has hue and saturation 0, so only brightness changes.
            hsbValues[2] = (float) (intLevel + 1) / 100.0f;

            colorToSend = Color.HSVToColor(hsbValues);
        }

        Logger.info(TAG, "Sending color: %06X", colorToSend);

        return colorToSend;
    }

    /**
     * Returns true if the brightness is outside of range of 1-99.
     * @param intLevel
     * @return
     */
    public static boolean isBrightnessExtreme(final int intLevel)
    {
        // True only for exactly 0 or 100. Values such as 150 return false even though
        // brightnessToColor sends them as white.
        return ((0 == intLevel) || (100 == intLevel));
    }

    /**
     * Translates color into RGB components.
     *
     * @param colorToSend
     * @return
     */
    public static byte[] colorToRgb(final int colorToSend)
    {
        // Alpha is dropped, e.g. 0xFF123456 gives {0x12, 0x34, 0x56}.
        final byte colorRed   = (byte) ((colorToSend & 0xFF0000) >> 16);
        final byte colorGreen = (byte) ((colorToSend & 0x00FF00) >> 8);
        final byte colorBlue  = (byte) (colorToSend & 0x000000FF);

        return new byte[]{ colorRed, colorGreen, colorBlue };
    }

    /**
     * Constructs a color integer from given RGB bytes.
     *
     * @param r
     * @param g
     * @param b
     * @return
     */
    public static int rgbToColor(final byte r, final byte g, final byte b)
    {
        // The masks undo each byte's sign extension, e.g. r = (byte)0x80 gives 0x800000, not a
        // negative int. Alpha is always 0.
        return (0x00FF0000 & (r << 16)) | (0x0000FF00 & (g << 8)) | (0x000000FF & b);
    }

    /**
     * Returns a hex string representation of the given RGB values.
     *
     * @param r
     * @param g
     * @param b
     * @return
     */
    public static String rgbToHex(final byte r, final byte g, final byte b)
    {
        // Formatter treats a negative Byte as unsigned for %x, so (byte)0xFF prints as ff.
        return String.format(Locale.US, "%02x%02x%02x", r, g, b);
    }


    /**
     * Returns string representation of given color value.
     * @param colorValue
     * @return
     */
    public static String colorToHex(final int colorValue)
    {
        final byte[] rgbValues = colorToRgb(colorValue);
        return rgbToHex(rgbValues[0], rgbValues[1], rgbValues[2]);
    }

    /**
     * Returns string representation of given brightness.
     * @param brightnessLevel
     * @return
     */
    public static String brightnessToHex(final int brightnessLevel)
    {
        return colorToHex(brightnessToColor(brightnessLevel));
    }

    //-----------------------------------------------------------------------
    // Mesh commands handling.
    //-----------------------------------------------------------------------

    /**
     * Returns true if the given data points to a light command.
     * @param datab
     * @return
     */
    public static boolean isLightCommand(final byte[] datab)
    {
        // Null or empty arrays return false.
        if ((null != datab) && (datab.length > 0))
        {
            // The first byte in every light command is 0x11.
            return (17 == datab[0]);
        }

        return false;
    }

    /**
     * Returns true if the command has zero header - first byte 0x00, at least 3 bytes.
     * @param commandData
     * @return
     */
    public static boolean isZeroHeader(final byte[] commandData)
    {
        // The first byte of the command must be 0x00, and there must be at
        // least 3 bytes in the array.
        return (null != commandData) &&
                (commandData.length >= 3) &&
                (0 == commandData[0]);
    }

    /**
     * Returns true if the command is info request.
     * @param commandData
     * @return
     */
    public static boolean isInfoRequest(final byte[] commandData)
    {
        // Tests byte 1; byte 0 is not examined here.
        return (null != commandData) &&
                (commandData.length > 1) &&
                (3 == commandData[1]);
    }

    /**
     * Returns true if the command holds info about device data.
     * @param commandData
     * @return
     */
    public static boolean isInfoPacket(final byte[] commandData)
    {
        // Amounts to: at least 3 bytes, byte 0 is 0 and byte 1 is 3.
        return (isZeroHeader(commandData) && isInfoRequest(commandData) &&
                (commandData.length >= 2));
    }

    /**
     * Returns true if the command holds full info about device data. This packet
     * is expected in response to full info request.
     * @param commandData
     * @return
     */
    public static boolean isFullInfoPacket(final byte[] commandData)
    {
        // Full info means exactly 8 bytes.
        return (isInfoPacket(commandData) && (8 == commandData.length));
    }


    /**
     * Returns true if the command has tag or schedule data.
     * @param commandData
     * @return
     */
    public static boolean isTagOrSchedulePacket(final byte[] commandData)
    {
        return (isTagPacket(commandData) || isSchedulePacket(commandData));
    }


    /**
     * Returns true if the mesh command packet is tag state command packet.
     * @param commandData
     * @return
     */
    public static boolean isTagPacket(final byte[] commandData)
    {
        // length >= 3 lets isTagPacketEnabled and isTagPacketDisabled read byte 2.
        return ((null != commandData) &&
                (commandData.length >= 3) &&
                (48 == commandData[1]));
    }

    /**
     * Returns true if the tag in the command packet is enabled.
     * @param commandData
     * @return
     */
    public static boolean isTagPacketEnabled(final byte[] commandData)
    {
        return (isTagPacket(commandData) && (1 == commandData[2]));
    }

    /**
     * Returns true if tag is marked deleted.
     * @param commandData
     * @return
     */
    public static boolean isTagPacketDisabled(final byte[] commandData)
    {
        return (isTagPacket(commandData) && (0 == commandData[2]));
    }

    /**
     * Returns true if the packet contains tag data.
     * @param commandData
     * @return
     */
    public static boolean isTagDataPacket(final byte[] commandData)
    {
        return (null != commandData) &&
                (commandData.length > 1) &&
                (49 == commandData[1]);
    }

    /**
     * Returns true if the mesh command packet is schedule command packet.
     * @param commandData
     * @return
     */
    public static boolean isSchedulePacket(final byte[] commandData)
    {
        return ((null != commandData) &&
                (commandData.length > 1) &&
                (32 == commandData[1]));
    }

    /**
     * Returns true if the mesh command packet is schedule info packet.
     * @param commandData
     * @return
     */
    public static boolean isScheduleInfoPacket(final byte[] commandData)
    {
        return ((null != commandData) &&
                (commandData.length > 1) &&
                (33 == commandData[1]));
    }

    /**
     * Returns true if the schedule in the command packet is enabled.
     * @param commandData
     * @return
     */
    public static boolean isSchedulePacketEnabled(final byte[] commandData)
    {
        return (isSchedulePacket(commandData) && (commandData.length > 2) && (1 == commandData[2]));
    }

    /**
     * Returns true if schedule is marked deleted.
     * @param commandData
     * @return
     */
    public static boolean isSchedulePacketDisabled(final byte[] commandData)
    {
        return (isSchedulePacket(commandData) && (commandData.length > 2) && (0 == commandData[2]));
    }


    /**
     * Takes tag data comming in from devices, and reassambles it back into
     * original parts.
     * @param inBuffer
     * @return
     */
    public static byte[][] reassembleTagData(final byte[] inBuffer)
    {
        // Only a buffer of exactly 48 bytes is reassembled. Null or any other size gives null.
        if (isTagDataSize(inBuffer))
        {
            return reassemblePayload(inBuffer, 38, 48);
        }

        return null;
    }

    /**
     * Internal method - do not call.
     * @param inBuffer
     * @param payloadSize
     * @param payloadSizeWithHeader
     * @return
     */
    private static byte[][] reassemblePayload(final byte[] inBuffer, int payloadSize, final int payloadSizeWithHeader)
    {
        // The input is read as 10-byte chunks, each a 2-byte header (command, sequence) plus up to
        // 8 data bytes. For 48 bytes the chunks are 10, 10, 10, 10 and 8, giving 8+8+8+8+6 = 38
        // payload bytes. payloadSize must equal that sum, or the copy runs past outBuffer or
        // leaves its tail zero.
        final byte[][] retval   = new byte[2][];
        final byte[] outBuffer  = new byte[payloadSize];
        // The returned header pairs byte 0 of the first chunk with the sequence byte of the last
        // chunk, which is index 41 for 48 bytes. Only the first chunk's command byte is returned.
        final byte commandId    = inBuffer[0];
        byte lastSequenceId     = inBuffer[11];

        int nBytesToRead = payloadSizeWithHeader;
        int nBytesRead   = 0;
        int nBytesWrite  = 0;

        while (nBytesToRead > 0)
        {
            // Calculate how many bytes to extract from current source buffer.
            int nBytesThisBuffer = (nBytesToRead < 10) ? nBytesToRead : 10;
            nBytesToRead -= nBytesThisBuffer;

            // Read past the 2-bytes header, keeping the last sequence id.
            byte packetCommand = inBuffer[nBytesRead++];
            lastSequenceId     = inBuffer[nBytesRead++];

            // Copy data into output buffer
            for (int i = 0; i < nBytesThisBuffer - 2; i++)
            {
                outBuffer[nBytesWrite++] = inBuffer[nBytesRead++];
            }
        }

        // Set the command to return
        retval[0] = new byte[]{ commandId, lastSequenceId };
        retval[1] = outBuffer;

        return retval;
    }

    /**
     * Returns sequence end for short commands.
     * @param seqStart
     * @return
     */
    public static int getSequenceEndShort(final int seqStart)
    {
        // E.g. start 10 gives 13.
        return seqStart + 3;
    }


    /**
     * Returns sequence end for long commands.
     * @param seqStart
     * @return
     */
    public static int getSequenceEndLong(final int seqStart)
    {
        int numOfSequences = 4;
        // 4 sequences × 2 + 4 = 12 past the start, e.g. start 10 gives 22.
        return seqStart + (numOfSequences * 2) + numOfSequences;
    }

    /**
     * Builds LIGHT_COMMAND command from the provided color.
     *
     * @param bleAddress
     * @param levelByte
     * @param red
     * @param green
     * @param blue
     * @return
     */
    public static byte[] buildLightCommand(final int bleAddress, final int levelByte, final byte red, final byte green, final byte blue)
    {
        // 7 bytes: 17, address low, address high, level, red, green, blue. E.g. address 0x1234
        // goes out as 0x34, 0x12.
        return new byte[]{ 17,
                (byte) (bleAddress & 0x00FF),
                (byte) ((bleAddress >> 8) & 0x00FF),
                (byte) levelByte,
                red, green, blue };
    }

    /**
     * Builds LIGHT_COMMAND command from the provided color.
     *
     * @param bleAddress
     * @param levelByte
     * @param color
     * @return
     */
    public static byte[] buildLightCommandFromColor(final int bleAddress, final int levelByte, final int color)
    {
        final byte[] rgbData = colorToRgb(color);
        return buildLightCommand(bleAddress, levelByte, rgbData[0], rgbData[1], rgbData[2]);
    }

    /**
     * Returns the byte array that represents the tag data for the received state.
     * Use this method for devices sending back state data, or for the App to
     * generate tag data.
     *
     * @param bulbName Name of this bulb.
     * @param level Brightness representing ON, OFF, or dim level.
     * @param red Red bit of the color representing this state.
     * @param green Green bit of the color representing this state.
     * @param blue Blue bit of the color representing this state.
     * @return Byte array representing the tag data.
     */
    public static byte[] buildTagData(final String bulbName, final int level, final byte red, final byte green, final byte blue)
    {
        // Uses tag ID 0xFF, stored as 0xFF, 0x00 in bytes 36-37.
        return buildTagData(0xFF, bulbName, level, red, green, blue);
    }

    /**
     * Returns true if the passed in buffer is of the TagData packet size.
     * @param inTagBuffer Byte array to be tested.
     * @return
     */
    public static boolean isTagDataSize(final byte[] inTagBuffer)
    {
        return ((null != inTagBuffer) &&
                (inTagBuffer.length == 48));
    }

    /**
     * Extracts state received by a device into the byte array that can be stored
     * in the tag, or used to set state of a group or a scene. This method should
     * only be called on received data, for received state to match what was sent.
     *
     * @param receivedData Received data.
     * @param tagName Outgoing parameter that will contain the name of the tag.
     * @param targetId Outgoing parameter that will contain the tag ID.
     * @return
     */
    public static byte[] decodeReceivedTagData(final byte[] receivedData, final StringBuilder tagName, final AtomicInteger targetId)
    {
        byte[] retval = null;

        // Returns null when either out parameter is null (this is logged) or when the buffer is
        // not 48 bytes. tagName is appended to, not replaced, so pass an empty builder.
        if ((null != tagName) && (null != targetId))
        {
            final byte[][] payloadAndCommand = reassembleTagData(receivedData);

            if (null != payloadAndCommand)
            {
                final byte[] payload = payloadAndCommand[1];
                final byte command = payloadAndCommand[0][0];
                final byte sequence = payloadAndCommand[0][1];

                // The actual name of the bulb. Bytes 0-31 represent the tag name.
                final String actualName = decodeTagName(payload);

                tagName.append(actualName);

                // Reorders the stored layout (red, level, blue, green, ID low, ID high at 32-37)
                // into red, green, blue, level, ID low, ID high.
                retval = new byte[]{ payload[32], payload[35], payload[34], payload[33], payload[36], payload[37] };

                // payload is always 38 bytes here, so getTagId reads the stored ID rather than
                // falling back to 0.
                targetId.set(getTagId(payload));

                Logger.verbose(TAG, "Decoded tag data is: %s - %s", Arrays.toString(retval), toBracketedHex(retval));
            }
        }
        else
        {
            Logger.error(TAG, "Pass instantiated objects to decodeReceivedTagData");
        }

        return retval;
    }


    /**
     * Extracts the tag ID from tag data.
     * @param tagData
     * @return
     */
    public static int getTagId(final byte[] tagData)
    {
        // Bytes 0-31 represent the tag name, bytes 36-37 the tag ID.
        return ((null != tagData) && (38 == tagData.length)) ? ((tagData[36] & 0xFF) | ((tagData[37] & 0xFF) << 8)) : 0;
    }

    /**
     * Returns an int array that contains base device info:
     * - version
     * - type
     * - current color
     *
     * @param deviceData
     * @return int array containing: { version, type, current color }
     */
    public static int[] decodeDeviceInfo(final byte[] deviceData)
    {
        int[] retval = null;

        // Accepts exactly 6 bytes: 0-2 red, green, blue; 3 type; 4-5 version, little-endian.
        // Anything else returns null.
        if ((null != deviceData) && (6 == deviceData.length))
        {
            retval = new int[]{
                    ((deviceData[4] & 0xFF) | ((deviceData[5] & 0xFF) << 8)), // Firmware version
                    Integer.valueOf(deviceData[3]),
                    rgbToColor(deviceData[0], deviceData[1], deviceData[2]) // Current color
            };
        }

        return retval;
    }

    /**
     * Adds given name (ASCII only) into the passed in tag data.
     * @param srcName
     * @param dstTagData
     */
    public static boolean encodeTagName(final String srcName, final byte[] dstTagData)
    {
        boolean retval = false;

        // Needs at least 38 bytes even though only bytes 0-31 are written. For null or shorter
        // arrays it returns false and writes nothing.
        if ((null != dstTagData) && (dstTagData.length >= 38))
        {
            try
            {
                // srcName is passed on as is, so a null name is not handled here.
                final String sourceName = stripNonAscii(srcName);
                // A name of more than 32 characters keeps its first 31; one of 32 or fewer is kept
                // whole. Either way it fits in bytes 0-31.
                final char[] srcNameAscii = (sourceName.length() > 32 ? sourceName.substring(0, 31) : sourceName).toCharArray();
                final CharBuffer charBuffer = CharBuffer.wrap(srcNameAscii);
                final Charset cs = Charset.forName("US-ASCII");
                final CharsetEncoder ce = cs.newEncoder();

                // Don't throw or replace anything.
                ce.onMalformedInput(CodingErrorAction.IGNORE);
                ce.onUnmappableCharacter(CodingErrorAction.IGNORE);

                // Insert name into the dst Tag data array
                final ByteBuffer byteBuffer = ce.encode(charBuffer);

                if ((null != byteBuffer) && byteBuffer.hasArray())
                {
                    int dstByteOffset = 0;
                    byte[] bytesToWrite = byteBuffer.array();

                    retval = true;

                    // Bytes past the encoded name are not cleared here. createTagData and
                    // buildScheduleNameData pass freshly zeroed arrays, which supply the padding.
                    for (byte bValue : bytesToWrite)
                    {
                        if (dstByteOffset < dstTagData.length)
                        {
                            dstTagData[dstByteOffset++] = bValue;
                        }
                        else
                        {
                            break;
                        }
                    }

                }
            }
            catch (CharacterCodingException e)
            {
                e.printStackTrace();
            }
        }

        return retval;
    }

    /**
     * Extracts the ASCII name from given tag data.
     * @return
     */
    public static String decodeTagName(final byte[] tagData)
    {
        String retval = null;

        if ((null != tagData) && (tagData.length >= 38))
        {
            try
            {
                // Reads only bytes 0-31. Bytes 0x80 and above are not ASCII and are dropped by the
                // IGNORE setting. Returns null for arrays shorter than 38.
                final byte[] tagNameBytes = Arrays.copyOfRange(tagData, 0, 32);

                final ByteBuffer byteBuffer = ByteBuffer.wrap(tagNameBytes);

                final Charset cs = Charset.forName("US-ASCII");
                final CharsetDecoder cd = cs.newDecoder();

                cd.onMalformedInput(CodingErrorAction.IGNORE);
                cd.onUnmappableCharacter(CodingErrorAction.IGNORE);

                final CharBuffer charBuffer = cd.decode(byteBuffer);

                // trim() also strips the zero padding, since it removes every char up to U+0020.
                // E.g. "Lamp" followed by 28 zero bytes gives "Lamp".
                retval = charBuffer.toString().trim();
            }
            catch (CharacterCodingException e)
            {
                e.printStackTrace();
            }
        }

        return retval;
    }

    /**
     * Returns an empty tag data with tag name filled in.
     * @param name
     * @return
     */
    public static byte[] createTagData(final String name)
    {
        // The 38 bytes hold: 0-31 the name, zero-padded; 32 red, 33 level, 34 blue, 35 green;
        // 36-37 the tag ID, little-endian. The freshly zeroed array is what pads short names.
        final byte[] dataToSend = new byte[38];
        encodeTagName(name, dataToSend);
        return dataToSend;
    }

    /**
     * Returns the byte array that represents the tag data for the received state.
     * Use this method for devices sending back state data, or for the App to
     * generate tag data.
     *
     * @param tagId ID of the tag.
     * @param bulbName Name of this bulb.
     * @param level Brightness representing ON, OFF, or dim level.
     * @param red Red bit of the color representing this state.
     * @param green Green bit of the color representing this state.
     * @param blue Blue bit of the color representing this state.
     * @return Byte array representing the tag data.
     */
    public static byte[] buildTagData(final int tagId, final String bulbName, final int level, final byte red, final byte green, final byte blue)
    {
        final byte[] dataToSend = createTagData(bulbName);

        // Colour bytes are stored red, level, blue, green, not in RGB order. decodeReceivedTagData
        // reads these exact positions.
        dataToSend[32] = red;
        dataToSend[33] = (byte) level;
        dataToSend[34] = blue;
        dataToSend[35] = green;

        // Only the low 16 bits of the tag ID are kept, low byte first, e.g. 0x1234 is stored as
        // 0x34, 0x12.
        dataToSend[36] = (byte)(tagId & 0x00FF);
        dataToSend[37] = (byte)((tagId >> 8) & 0x00FF);

        return dataToSend;
    }


    /**
     * Returns the byte array that represents the tag data request.
     * Use this method to send the request for tag states to the devices.
     *
     * @param tagIndex Index of the tag for which the state is requested.
     * @param sequenceNumber Sequence number of the request.
     * @return Byte array representing the request.
     */
    public static byte[] buildTagRequest(final int tagIndex, final int sequenceNumber)
    {
        // The layout command, index, sequence, 0 matches what CommandHolder.setSequenceNumber
        // overwrites at byte 2.
        return new byte[]{ 48, (byte)tagIndex, (byte)sequenceNumber, 0 };
    }

    /**
     * Returns the byte array that represents the tag data request.
     * Use this method to send the request for tag states to the devices.
     *
     * @param tagIndex Index of the tag for which the data is requested.
     * @return Byte array representing the request.
     */
    public static byte[] buildTagDataRequest(final int tagIndex)
    {
        return new byte[]{ 49, (byte)tagIndex };
    }

    /**
     * Returns the byte array that represents the tag data status request.
     * Use this method to send the request for the device's status.
     *
     * @param tagIndex Index of the tag for which the status is requested.
     * @param sequenceNumber Sequence number of the request.
     * @return Byte array representing the request.
     */
    public static byte[] buildTagStatusRequest(final int tagIndex, final int sequenceNumber)
    {
        // Command 50 gets the short sequence range (start + 3) in CommandHolder.setSequenceRange.
        return new byte[]{ 50, (byte)tagIndex, (byte)sequenceNumber };
    }


    /**
     * Builds next packet of bulk data to send.
     * @param dataHolder
     * @return
     */
    public static byte[] nextBulkPacket(final BulkDataHolder dataHolder)
    {
        // Packet formats: the first is [1, total length, up to 8 data bytes]; the following ones
        // are [2, sequence, up to 8 data bytes]; once all data is out, a single byte [sequence].
        // E.g. 20 bytes with sequence s give [1,20,d0-d7], [2,s,d8-d15], [2,s+1,d16-d19], then
        // [s+2]. Calling again after Done returns the end packet again.
        byte[] retval          = null;
        int bytesLeftToSend    = dataHolder.bulkData.length - dataHolder.bulkDataOffset;
        int bytesToSendInBatch = 0;

        // Cleared on every call and set again only when the end packet is built.
        dataHolder.allDataSent = false;

        // First packet - initialize all the holder variables.
        if (0 == dataHolder.bulkDataOffset)
        {
            // Batch of data to read/send
            bytesToSendInBatch = (bytesLeftToSend > 8) ? 8 : bytesLeftToSend;

            // Batch + 2 bytes for the header
            retval = new byte[bytesToSendInBatch + 2];

            // Start bulk transfer.
            retval[0] = 1;
            // Only the low 8 bits of the length are sent, e.g. 300 bytes go out as 44.
            retval[1] = (byte) dataHolder.bulkData.length;

            for (int i = 0; i < bytesToSendInBatch; i++)
            {
                retval[i + 2] = dataHolder.bulkData[dataHolder.bulkDataOffset + i];
            }

            // 0 marks a sequence not yet chosen. randomSequenceStart never returns 0, and a value
            // set earlier, for example by reset, is kept.
            if (0 == dataHolder.sequenceNumber)
            {
                dataHolder.sequenceNumber = randomSequenceStart();
            }

            // With empty bulkData this adds 0, so the offset stays 0 and every call repeats the
            // [1, 0] start packet instead of reaching Done.
            dataHolder.bulkDataOffset += bytesToSendInBatch;
            dataHolder.transferState = BulkDataHolder.TransferState.Started;
        }

        // Keep sending the rest of the bytes via packets
        else
        {
            // Something is left to send
            if (bytesLeftToSend > 0)
            {
                bytesToSendInBatch = (bytesLeftToSend > 8) ? 8 : bytesLeftToSend;

                // Batch + 2 bytes for the header
                retval = new byte[bytesToSendInBatch + 2];

                // Continue bulk transfer.
                retval[0] = 2;
                // Only the low 8 bits of the sequence are sent, so it wraps after 255.
                retval[1] = (byte) dataHolder.sequenceNumber;

                for (int i = 0; i < bytesToSendInBatch; i++)
                {
                    retval[i + 2] = dataHolder.bulkData[dataHolder.bulkDataOffset + i];
                }

                dataHolder.bulkDataOffset += bytesToSendInBatch;
                // Incremented after each continuation packet, so the end packet carries one more
                // than the last data packet's sequence.
                dataHolder.sequenceNumber++;
                dataHolder.transferState = BulkDataHolder.TransferState.Sending;
            }

            // Nothing to send - signal that all data has been sent
            else
            {
                dataHolder.allDataSent = true;
                dataHolder.transferState = BulkDataHolder.TransferState.Done;

                // Signal end of data with the current sequence number of the bulk data transfer.
                retval = new byte[]{ (byte) dataHolder.sequenceNumber };
            }
        }

        return retval;
    }

    /**
     * Returns the starting sequence number in the range of 1-100. This should be used for any
     * multi-packet messages.
     * @return
     */
    public static int randomSequenceStart()
    {
        Random random = new Random();
        // nextInt(100) gives 0-99, so the result is 1-100 and never 0, the value nextBulkPacket
        // treats as unset.
        return 1 + random.nextInt(100);
    }

    /**
     * Translates byte array into "00,01,1f" notation for debug friendly output. If
     * param2 is true, the result is enclosed in brackets: "[00,01,1f]"
     * @param bytes
     * @return
     */
    public static String bytesToHex(final byte[] bytes, final boolean enclose)
    {
        String retval;

        if (null == bytes)
        {
            // Null gives "00", without brackets even when enclose is true.
            retval = "00";
        }

        else
        {
            String suffix = (enclose ? "[" : "");
            String postfix = (enclose ? "]" : "");
            StringBuilder sb = new StringBuilder(suffix);
            for (byte b : bytes)
            {
                // & 0xff keeps negative bytes to two digits, so (byte)0xFF prints as ff.
                sb.append(String.format("%02x,", b & 0xff));
            }

            // Replaces the trailing comma with the closing bracket, or with nothing when enclose
            // is false. E.g. {0x00, 0x01, 0x1F} gives "[00,01,1f]".
            sb.replace(sb.toString().length() - 1, sb.toString().length(), postfix);

            retval = sb.toString();
        }

        return retval;
    }

    /**
     * Translates byte array into "[00,01,1f]" notation for debug friendly output.
     * @param bytes
     * @return
     */
    public static String toBracketedHex(final byte[] bytes)
    {
        return bytesToHex(bytes, true);
    }

    /**
     * Strip out non-ascii components into the generated string name.
     * @param srcName Source string
     * @return ASCII only string.
     */
    public static String stripNonAscii(final String srcName)
    {
        // NFD splits an accented letter into its base letter plus a combining mark, and the regex
        // then drops the mark, so "Café" becomes "Cafe". Characters with no ASCII base letter
        // disappear entirely.
        return Normalizer.normalize(srcName, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]","");
    }


    /**
     * Builds the command that requests info about the device.
     *
     * @param currentIndex Current index to request an update for.
     *
     * @return
     */
    public static byte[] buildInfoRequest(final byte currentIndex)
    {
        return new byte[] { 3, currentIndex };
    }

    /**
     * Builds the command that requests default info about the device.
     *
     * @return
     */
    public static byte[] buildDefaultInfoRequest()
    {
        return buildInfoRequest((byte)0x00);
    }

    /**
     * Builds the command that requests status info about the device.
     *
     * @return
     */
    public static byte[] buildStatusRequest()
    {
        return new byte[] { 4 };
    }

    /**
     * Builds the command that syncs given device with the phone.
     * @return
     */
    public static byte[] buildSyncCommand()
    {
        return new byte[]{ (byte) 0xa5, (byte) 0x5a, (byte) 0x00, (byte) 0x80 };
    }

    /**
     * Builds the command that resets the targeted device to factory state: it forgets its
     * device id and network key and reports its UUID again, ready to be associated.
     * @return
     */
    public static byte[] buildResetCommand()
    {
        return new byte[]{ (byte) 0xa5, (byte) 0x5a, (byte) 0xff, (byte) 0xff };
    }

    /**
     * Builds the command that sets phone's current time on the targeted device.
     *
     * @return
     */
    public static byte[] buildClockSetCommand()
    {
        // sendOffset is both byte 1 of the command and the +1 that turns Calendar's 0-11 month
        // into 1-12.
        final byte sendOffset = 1;

        final Calendar cal = Calendar.getInstance();

        // In Java's DAY_OF_WEEK, 1 is Sunday and 7 is Saturday.
        final byte dayOfWeek = (byte)cal.get(Calendar.DAY_OF_WEEK); // 1-7
        final byte hour      = (byte)cal.get(Calendar.HOUR_OF_DAY);
        final byte min       = (byte)cal.get(Calendar.MINUTE);
        final byte sec       = (byte)cal.get(Calendar.SECOND);
        final byte day       = (byte)cal.get(Calendar.DATE);
        final byte month     = (byte)(cal.get(Calendar.MONTH) + sendOffset);
        // The year is sent as a one-byte offset from 2010. All fields are local time in the
        // default time zone.
        final byte year      = (byte)(cal.get(Calendar.YEAR) - 2010);

        // Layout: 8, 1, year, month, day, hour, minute, second, weekday.
        return new byte[]{
                8, sendOffset, year, month, day, hour,
                min, sec, dayOfWeek
        };
    }

    /**
     * Returns the current time plus the given number of seconds, in the device
     * time representation. Device counts seconds from 01/01/2010 00:00:00
     *
     * @param androidTimeSeconds
     * @return
     */
    public static long toDeviceTime(final int androidTimeSeconds)
    {
        // Correct for year 2010 which is 1262304000 epoch seconds.
        long time = System.currentTimeMillis();

        // Correct for current Timezone offset
        time += TimeZone.getDefault().getOffset(time);
        // Adding 500 rounds to the nearest second, e.g. 1500 ms gives 2 and 1499 ms gives 1.
        time = (time + 500) / 1000; // round, then seconds
        time -= 1262304000;         // correct for 2010

        // The seconds argument is added after the conversion. The timer commands send the low 32
        // bits, little-endian.
        return time + androidTimeSeconds;
    }

    /**
     * Turns light on for the given number of seconds.
     *
     * @param seconds Time to have the light on for.
     * @return
     */
    public static byte[] buildTimedOnCommand(final int bleAddress, final int seconds)
    {
        final long epochSeconds = toDeviceTime(seconds);

        // 9 bytes: 19, address low, address high, mode, level, then the time from low byte to
        // high. Mode 1 here, with 127 in the level byte.
        return new byte[] {
                19,
                (byte)(bleAddress & 0x00FF),
                (byte)((bleAddress >> 8) & 0x00FF),
                1, // ON
                127,
                (byte)(epochSeconds & 0x00FF),         (byte)((epochSeconds >> 8) & 0x00FF),
                (byte)((epochSeconds >> 16) & 0x00FF), (byte)((epochSeconds >> 24) & 0x00FF)
        };
    }

    /**
     * Turns light off for the given number of seconds.
     *
     * @param seconds Time offset in seconds.
     * @return
     */
    public static byte[] buildTimedOffCommand(final int bleAddress, final int seconds)
    {
        final long epochSeconds = toDeviceTime(seconds);

        // Same layout with mode 2. (byte) -28 is 0xE4, the same byte the schedule filler event
        // uses in its level slot.
        return new byte[] {
                19,
                (byte)(bleAddress & 0x00FF),
                (byte)((bleAddress >> 8) & 0x00FF),
                2,
                (byte) -28,
                (byte)(epochSeconds & 0x00FF),         (byte)((epochSeconds >> 8) & 0x00FF),
                (byte)((epochSeconds >> 16) & 0x00FF), (byte)((epochSeconds >> 24) & 0x00FF)
        };
    }

    /**
     * Cancels any active timer for targeted device.
     * @return
     */
    public static byte[] buildCancelTimerCommand(final int bleAddress)
    {
        final long epochSeconds = 0;

        // Mode 0, level 0 and time 0.
        return new byte[] {
                19,
                (byte)(bleAddress & 0x00FF),
                (byte)((bleAddress >> 8) & 0x00FF),
                0, // inactive timer - let's the target device know we are canceling.
                0,
                (byte)(epochSeconds & 0x00FF),         (byte)((epochSeconds >> 8) & 0x00FF),
                (byte)((epochSeconds >> 16) & 0x00FF), (byte)((epochSeconds >> 24) & 0x00FF)
        };
    }


    //-----------------------------------------------------------------------
    // Schedule handling.
    //-----------------------------------------------------------------------
    /**
     * Builds the command that request schedule info for the device at the
     * specified index.
     *
     * @param currentIndex Current index to request an update for.
     *
     * @return
     */
    public static byte[] buildScheduleInfoRequest(final int currentIndex)
    {
        return new byte[] { 33, (byte)currentIndex };
    }

    /**
     * Builds the sequence request of the defined schedule.
     *
     * @param currentIndex Current index to request an update for.
     * @param sequenceNumber Sequence number of the request.
     *
     * @return
     */
    public static byte[] buildScheduleRequest(final int currentIndex, final int sequenceNumber)
    {
        return new byte[] { 32, (byte)currentIndex, (byte)sequenceNumber, 0 };
    }

    /**
     * Builds the name section of the schedule.
     * @param scheduleName
     * @return
     */
    public static byte[] buildScheduleNameData(final String scheduleName)
    {
        // 110 bytes = 32 name + 14 header + 8 events of 8 bytes. buildScheduleData fills
        // everything after the name, so this size has to change together with that layout.
        final byte[] nameData = new byte[110];

        encodeTagName(scheduleName, nameData);

        Logger.info(TAG, "Schedule names match: %s == %s", scheduleName, decodeTagName(nameData));

        return nameData;
    }

    /**
     * Returns the byte[] buffer that contains schedule data, that can be
     * sent over the mesh network.
     * @param schedule
     * @return
     */
    public static byte[] buildScheduleData(final Schedules schedule)
    {
        // Returns null for a null schedule or a null action list. An empty action list throws
        // after the header has been written.
        byte[] schedData = null;

        if ((null != schedule) && (null != schedule.getActions()))
        {
            int schedulePos = 0;

            // The first 32 bytes are name
            schedData = MeshCommands.buildScheduleNameData(schedule.getName()); // 32 bytes

            // The name occupies bytes 0-31. The 14-byte header (from, to, days, start, end) starts
            // here at 32, and the events follow at 46.
            schedulePos = 32;

            final int mBleFrom      = schedule.getMasterDeviceId();
            final int mBleTo        = schedule.getTargetDeviceId();
            final int mSchedNum     = schedule.getScheduleId();
            // & binds tighter than |, so this is daysOfWeek | 0x8000 | (scheduleId & 0xFF). Bit 15
            // is always set, and the ID's low byte shares the low byte with any day bits there.
            // E.g. days 0x0200 with ID 3 give 0x8203, sent as 0x03, 0x82.
            final int mDaysOfWeek   = schedule.getDaysOfWeek() | (0x8000 | mSchedNum & 0x00FF);
            final long mStart       = schedule.getStartTimeSeconds();
            final long mEnd         = schedule.getEndTimeSeconds();

            schedData[schedulePos++] = (byte)(mBleFrom & 0x00FF);
            schedData[schedulePos++] = (byte)((mBleFrom >> 8) & 0x00FF);
            schedData[schedulePos++] = (byte)(mBleTo & 0x00FF);
            schedData[schedulePos++] = (byte)((mBleTo >> 8) & 0x00FF);

            schedData[schedulePos++] = (byte)(mDaysOfWeek & 0x00FF);
            schedData[schedulePos++] = (byte)((mDaysOfWeek >> 8) & 0x00FF);

            // Times go out word-swapped: bits 16-31 first, then bits 0-15, each half
            // little-endian. E.g. 0x00012345 is sent as 0x01, 0x00, 0x45, 0x23.
            schedData[schedulePos++] = (byte) ((mStart >> 16) & 0x00FF);
            schedData[schedulePos++] = (byte) ((mStart >> 24) & 0x00FF);
            schedData[schedulePos++] = (byte) (mStart & 0x00FF);
            schedData[schedulePos++] = (byte) ((mStart >> 8) & 0x00FF);

            schedData[schedulePos++] = (byte) ((mEnd >> 16) & 0x00FF);
            schedData[schedulePos++] = (byte) ((mEnd >> 24) & 0x00FF);
            schedData[schedulePos++] = (byte) (mEnd & 0x00FF);
            schedData[schedulePos++] = (byte) ((mEnd >> 8) & 0x00FF);

            final ArrayList<Actions> mActions = schedule.getActions();
            if ((null == mActions) || (0 == mActions.size()))
            {
                throw new IllegalStateException("A schedule is required to have actions.");
            }

            // Create schedule event entries
            int eventsIndex;
            // At most 8 events fit in the 110-byte buffer, so actions after the eighth are
            // dropped. Each event is 8 bytes: start time little-endian, ramp/flags word
            // little-endian, then red, level, blue, green.
            for (eventsIndex = 0; (eventsIndex < 8) && (eventsIndex < mActions.size()); eventsIndex++)
            {
                Actions mActionItem = mActions.get(eventsIndex);
                int mFlags = mActionItem.getFlags();
                int mRampTime = mActionItem.getRampTime();
                // The level counts only when flag bit 0x2000 is set. Otherwise it is written as 0
                // and the level byte's ON bit stays clear.
                int mLevel = ((mFlags & Actions.FLAG_POWER) != 0) ? mActionItem.getLevel() : 0;
                int mStartTime = mActionItem.getStartTime();
                byte mRed = mActionItem.getRed();
                byte mGreen = mActionItem.getGreen();
                byte mBlue = mActionItem.getBlue();

                schedData[schedulePos++] = (byte) ((mStartTime) & 0x00FF);
                schedData[schedulePos++] = (byte) ((mStartTime >> 8) & 0x00FF);
                // Ramp time keeps its low 12 bits and is ORed with the flags, so flag bits below
                // 0x1000 would mix into the ramp. E.g. ramp 30 with flags 0x2000 gives 0x201E,
                // sent as 0x1E, 0x20.
                schedData[schedulePos++] = (byte) ((mRampTime & Actions.RAMP_MASK | mFlags) & 0x00FF);
                schedData[schedulePos++] = (byte) (((mRampTime & Actions.RAMP_MASK | mFlags) >> 8) & 0x00FF);
                schedData[schedulePos++] = (byte) (mRed & 0x00FF);
                // Same red, level, blue, green order as bytes 32-35 of tag data. Bit 7 comes from
                // flag 0x2000 and the low 7 bits are the level, e.g. level 60 with the flag gives
                // 0xBC.
                schedData[schedulePos++] = (byte) ((((mFlags & Actions.FLAG_POWER) != 0) ? 0x0080 : 0x0000) | mLevel & 0x007F);
                schedData[schedulePos++] = (byte) (mBlue & 0x00FF);
                schedData[schedulePos++] = (byte) (mGreen & 0x00FF);
            }
            // Fills the slots from eventsIndex through 7 with a default event. With 8 actions the
            // condition skips it.
            if (eventsIndex < 8)
            {
                int brightness = 100; // 0 - 100%
                // Works out to 0x80 | 100 = 0xE4, the ON bit plus level 100. The 0x4000 lies
                // outside the low byte and is masked off.
                byte sRGBW = (byte) ((0x4000 | ((brightness > 0.0f)?(0x0080):(0x0000)) | (brightness & 0x007F)) & 0x00FF);
                byte eRGBW = (byte) (255 & 0x00FF);
                byte sR = (byte) (255 & 0x00FF);
                byte sG = (byte) (255 & 0x00FF);
                byte sB = (byte) (255 & 0x00FF);

                for (int i = eventsIndex; i < 8; i++)
                {
                    // Filler event: start time 0x02D0, flags word 0x2000 (level flag set, ramp 0),
                    // red 0xFF, level 0xE4, blue 0xFF, green 0xFF.
                    schedData[schedulePos++] = (byte) (208 & 0x00FF);
                    schedData[schedulePos++] = (byte) (2 & 0x00FF);
                    schedData[schedulePos++] = (byte) ((0 & 0x000) | 0x2000);
                    schedData[schedulePos++] = (byte) (32 & 0x00FF);
                    schedData[schedulePos++] = sR;
                    schedData[schedulePos++] = sRGBW;
                    schedData[schedulePos++] = eRGBW;
                    schedData[schedulePos++] = sG;
                }
            }
        }
        return schedData;
    }

    //-----------------------------------------------------------------------
    // Inner class used for multi-packet requests support.
    //-----------------------------------------------------------------------

    /**
     * Holds mesh data received as a result of request.
     *
     * Handlers listening for notifications create an instance of this holder
     * to assemble the bulk data from all following notifications.
     */
    public static class ReceivedDataHolder
    {
        public byte command            = -1;
        public int targetId            = 0;
        public String targetName;
        public byte[] bulkData         = null;
        public int bulkDataOffset      = 0;
        public int startSequenceNumber = 0;
        public int endSequenceNumber   = 0;
        public boolean[] receivedPackets = {false};

        public boolean commandMatches;
        public boolean inSequence;

        public void start(int targetBleAddressReceived, byte commandReceived, int startSequenceReceived, int endingSequenceReceived)
        {
            // bulkData is not reset here, so a holder keeps appending to any data it already
            // collected.
            bulkDataOffset = 0;
            targetId = targetBleAddressReceived;
            command = commandReceived;
            startSequenceNumber = startSequenceReceived;
            endSequenceNumber = endingSequenceReceived;

            // Sequence is { start, end } inclusive, that is - we need to add 1 to it.
            int sequences = 2 + (endSequenceNumber - startSequenceNumber);

            // E.g. start 10 and end 13 give 5 slots: slot 0 plus slots 1-4 for sequences 10-13.
            // Throws when end is below start - 1.
            if (sequences > 0)
            {
                receivedPackets = new boolean[sequences];
            }
            else
            {
                throw new IllegalStateException(String.format(Locale.US, "Sequence numbers must be positive values: %d - %d", startSequenceNumber, endSequenceNumber));
            }
        }

        public void addPacket(final byte[] receivedData)
        {
            final byte commandReceived = receivedData[0];

            // Byte 1 is read signed, so sequences 128-255 arrive as negative values.
            final int sequenceReceived = receivedData[1];

            // A packet is accepted when either the command or the sequence matches; both are not
            // required.
            if (this.matchPacket(commandReceived, sequenceReceived))
            {
                // The first accepted packet goes to slot 0 whatever its sequence number.
                if (null == bulkData)
                {
                    // Init the bulk packet to equal size as first packet - we expect next sequences will be same size.
                    bulkData = new byte[receivedData.length];
                    // If it is the first packet in the sequence, copy the packet bytes
                    System.arraycopy(receivedData, 0, bulkData, 0, receivedData.length);
                    // Set first packet received.
                    receivedPackets[0] = true;
                }
                else
                {
                    // Correct for sequence start
                    int correctedSequenceNumber = sequenceReceived + 1;
                    // E.g. with start 10, sequence 10 lands in slot 1 and sequence 13 in slot 4.
                    int packetIndex = correctedSequenceNumber - startSequenceNumber;
                    if ((packetIndex < 0) || (packetIndex >= receivedPackets.length))
                    {
                        Logger.error(TAG, "Packet sequence %d outside of expected range %d - %d", sequenceReceived, startSequenceNumber, endSequenceNumber);
                        return;
                    }
                    // Append packet at the end of existing data buffer
                    bulkData = Bytes.concat(bulkData, receivedData);
                    // Whole packets, headers included, are appended. A repeated sequence is
                    // appended a second time.
                    receivedPackets[packetIndex] = true;
                }

            }
        }

        public boolean matchPacket(final byte commandToMatch, final int sequenceToMatch)
        {
            // Both outcomes are also kept in commandMatches and inSequence for the caller.
            commandMatches = ((command == commandToMatch));
            inSequence = (sequenceToMatch >= startSequenceNumber) && (sequenceToMatch <= endSequenceNumber);
            return (commandMatches || inSequence);
        }

        public boolean isEndSequence(final int sequenceToMatch)
        {
            return sequenceToMatch == endSequenceNumber;
        }

        public boolean isComplete()
        {
            // Only the first missing slot is logged before returning false.
            int packetNumber = 0;
            for (boolean packet : receivedPackets)
            {
                if (!packet)
                {
                    Logger.error(TAG,"\n<<<<<<<<<<=======================================\nWaring, lost packet number: %d\n=======================================>>>>>>>>>>", packetNumber);
                    return false;
                }
                packetNumber++;
            }
            return true;
        }

        @Override
        public String toString()
        {
            return "ReceivedDataHolder{" +
                    "command=" + command +
                    ", targetId=" + targetId +
                    ", targetName='" + targetName + '\'' +
                    ", bulkData=" + Arrays.toString(bulkData) +
                    ", bulkDataOffset=" + bulkDataOffset +
                    ", startSequenceNumber=" + startSequenceNumber +
                    ", endSequenceNumber=" + endSequenceNumber +
                    ", mReceivedPackets=" + Arrays.toString(receivedPackets) +
                    ", commandMatches=" + commandMatches +
                    ", isInSequence=" + inSequence +
                    '}';
        }
    }

    /**
     * Holds command data to be sent.
     */
    public static class CommandHolder extends DataHolder
    {
        public byte[] commandData        = {0};
        public boolean ack               = false;
        public boolean sending           = false;
        public volatile boolean completed = false;
        public int[] targetIds;
        public int[] sequenceInfo;

        public CommandHolder()
        {
            commandData = new byte[] { 0 };
        }

        public CommandHolder(int bleAddress, byte[] commandData, boolean needAck)
        {
            this.targetIds = new int[]{ bleAddress };
            this.targetId = bleAddress;
            this.ack = needAck;
            if (null != commandData)
            {
                this.commandData = commandData;
            }
            else
            {
                // commandData already holds the {0} default here, so a null argument leaves a
                // one-byte command.
                this.commandData[0] = 0;
            }
        }

        public CommandHolder(int bleAddressDst, byte[] commandData, boolean needAck, boolean send)
        {
            this(bleAddressDst, commandData, needAck);
            this.sending = send;

            if (this.sending)
            {
                // Reads commandData[2], so sending requires command data of at least 3 bytes.
                setSequenceRange((byte)1);
            }
        }

        public CommandHolder(int bleAddress, int[] bleAddressList, byte[] commandData, boolean needAck, boolean send)
        {
            this(bleAddress, commandData, needAck);
            // bleAddressList must not be null, and the result lists bleAddress first. No sequence
            // range is set here, even when send is true.
            this.targetIds = concatArrays(new int[]{bleAddress}, bleAddressList);
            this.sending = send;
        }

        public void setSequenceNumber(byte sequence)
        {
            // Command Layout
            // +-----------+--------------+--------------+------------+
            // |  command  |  index       |  sequence    | padding=0x0|

            if ((null != this.commandData) && (this.commandData.length >= 3))
            {
                this.commandData[2] = sequence;
            }
        }

        public void setSequenceRange(byte cmd)
        {
            // Command Layout
            // +-----------+--------------+--------------+------------+
            // |  command  |  index       |  sequence    | padding=0x0|

            final int seqStart = this.commandData[2];
            int seqEnd = 0;
            // Only commands 50 and 35 get an end sequence; any other command gets 0. seqStart is
            // byte 2 read signed.
            switch (this.commandData[0])
            {
                case 50:
                    seqEnd = getSequenceEndShort(seqStart);
                    break;
                case 35:
                    seqEnd = getSequenceEndLong(seqStart);
                    break;
            }
            // The array is {targetId, cmd, start, end}.
            this.sequenceInfo = new int[] { this.targetId, cmd, seqStart, seqEnd };
        }

        /**
         * Determines that two objects are equal
         *
         * @param o
         * @return
         */
        @Override public boolean equals(final Object o) {

            boolean retval = (null != o) && (o.getClass() == this.getClass());

            try {
                if (retval)
                {
                    // Holders are equal when they have the same target and the same first command
                    // byte; the rest of the data is ignored.
                    final CommandHolder cd = (CommandHolder) o;
                    final byte[] thisData = this.getData();
                    final byte[] thatData = cd.getData();

                    // Check for the target ID of device addressed and command type being equal.
                    retval = (this.targetId == cd.targetId) &&
                            (thisData[0] == thatData[0]);
                }

            } catch (ClassCastException e) {
                retval = false;
            }

            return retval;
        }

        /**
         * Overrides the hash to only use the target ID.
         *
         * @return
         */
        @Override public int hashCode()
        {
            // Consistent with equals, since equal holders share targetId.
            return this.targetId;
        }

        @Override
        public String toString() {

            // A targetId of 0 is shown as BROADCAST.
            String cname = commandName(commandData[0]);
            return  cname +
                    " CommandHolder{" + "targetId=" + (this.targetId != 0 ? this.targetId : "BROADCAST") +
                    ", targetIds=" + Arrays.toString(this.targetIds) +
                    " , ack=" + String.valueOf(ack) +
                    ", send=" + String.valueOf(sending) +
                    ", command=" + toBracketedHex(this.commandData) +
                    ", commandName=" + cname +
                    ", completed=" + String.valueOf(completed) +
                    '}';
        }

        public static int[] concatArrays(int[] ...arrays)
        {
            int length = 0;

            for (int[] array : arrays)
            {
                length += array.length;
            }

            int[] result = new int[length];

            int pos = 0;

            for (int[] array : arrays)
            {
                System.arraycopy(array, 0, result, pos, array.length);
                pos += array.length;
            }

            return result;
        }


        @Override public byte[] getData() {
            return this.commandData;
        }
    }

    /**
     * Holds bulk data to be sent over multiple packets.
     */
    public static class BulkDataHolder extends DataHolder
    {
        public enum TransferState { Init, Started, Sending, Done };

        public ArrayList<CommandHolder> getSaveCommands() {
            return saveCommands;
        }

        public int getSaveCommandCount() {
            return saveCommandCount;
        }

        public void addSaveCommand(final CommandHolder command) {

            this.saveCommands.add(command);

            this.saveCommandCount = this.saveCommands.size();
        }

        public int saveCommandCount = 0;
        public ArrayList<CommandHolder> saveCommands = new ArrayList<CommandHolder>();

        public int actualTargetId      = 0;
        public int tagId               = 0;
        public byte[] bulkData         = { 0 };
        public int bulkDataOffset      = 0;
        public int sequenceNumber      = 0;
        public boolean allDataSent     = false;
        public TransferState transferState = TransferState.Init;

        public BulkDataHolder(int bleAddressDst, byte[] bulkDataToSend, CommandHolder[] commands)
        {
            // All three IDs start as the destination address.
            this.targetId = this.actualTargetId = this.tagId = bleAddressDst;
            this.bulkData = bulkDataToSend;
            this.bulkDataOffset = 0;
            this.sequenceNumber = 0;
            this.allDataSent = false;
            this.transferState = TransferState.Init;
            if (null != commands)
            {
                this.saveCommands.addAll(Arrays.asList(commands));
                // The command array's elements are copied into the list. saveCommandCount is kept
                // in step here and by addSaveCommand, not by direct changes to the list.
                this.saveCommandCount = commands.length;
            }
        }

        public BulkDataHolder(int bleAddressDst, byte[] bulkDataToSend)
        {
            this(bleAddressDst, bulkDataToSend, null);
        }

        public BulkDataHolder(byte[] bulkDataToSend, int actualTargetId)
        {
            // The destination is 0, which toString shows as BROADCAST; actualTargetId keeps the
            // real device.
            this(0, bulkDataToSend);
            this.actualTargetId = actualTargetId;
        }

        public BulkDataHolder(int bleAddressDst, int originTargetId, int actualTagId, byte[] bulkDataToSend)
        {
            this(bleAddressDst, bulkDataToSend);
            this.actualTargetId = originTargetId;
            this.tagId = actualTagId;
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // super.equals compares bulkData by reference, so equal holders must share the same
            // array instance as well as the three IDs.
            if (!super.equals(o)) return false;

            BulkDataHolder that = (BulkDataHolder) o;

            if (actualTargetId != that.actualTargetId) return false;
            if (tagId != that.tagId) return false;
            if (targetId != that.targetId) return false;

            return true;
        }

        public void reset()
        {
            transferState = TransferState.Init;
            // Reset data
            bulkDataOffset = 0;
            allDataSent = false;
            // Gives a fresh non-zero start, so nextBulkPacket keeps it instead of choosing again.
            // The data itself is kept for resending.
            sequenceNumber = randomSequenceStart();
        }

        @Override
        public byte[] getData() {
            return this.bulkData;
        }

        @Override
        public String toString()
        {
            return String.format(Locale.US,
                    "BulkDataHolder{targedId=%s, actualTargetId=%s, tagId=%d, sequenceNumber=%d, " +
                            "allDataSent=%s, bulkData=%s, bulkDataOffset=%d }",
                    (this.targetId != 0 ? this.targetId : "BROADCAST"),
                    (this.actualTargetId != 0 ? this.actualTargetId : "BROADCAST"),
                    this.tagId,
                    this.sequenceNumber,
                    allDataSent,
                    toBracketedHex(this.bulkData),
                    this.bulkDataOffset);
        }
    }

    /**
     * Basic data holder class used to send bulk data over the mesh network.
     */
    public static abstract class DataHolder
    {
        public int targetId     = 0;
        public byte[] payload;

        public Object tag;

        public abstract byte[] getData();
        public int getTargetId() { return this.targetId; }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DataHolder that = (DataHolder) o;

            // Compares the data arrays by reference, not by content.
            return (this.getData() == that.getData());
        }

        public int hashCode() {
            int result = tag != null ? tag.hashCode() : 0;
            result = 31 * result + (payload != null ? Arrays.hashCode(payload) : 0);
            return result;
        }
    }

}
