/*
 * Parses a framed DMCC text stream one byte at a time into a DmccMessage, using a state machine
 * held in mState. A frame starts with two '|' bars and optional header numbers (checksum type,
 * then ':' command id, then ':' response id). An optional ';' flag may follow, then '>' for a
 * command or '[status]' for a response, then a backslash-escaped payload ended by CR LF. Header
 * digits collect in mHdrNum and are checked when the first non-digit arrives; payload bytes
 * collect in mPayload and are decoded with mCharset at the LF. After the footer the caller must
 * call setExpectedBinaryDataSize, which either collects binary data or ends the message. A
 * finished or failed message is discarded by reset() on the next input.
 */
package com.solvilio.dataman.sdk;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class DmccParser
{
    
    /**
     * Message being filled in. reset() replaces it with a new object rather than clearing it, so a
     * reference taken earlier from getLastDmccMessage keeps the finished message.
     */
    private DmccMessage mLastDmccMessage = new DmccMessage();
    /**
     * Set only from the first header number: "0" gives NoChecksum and "1" gives XorAtFooter. With
     * XorAtFooter the last stored payload byte is treated as the checksum when the LF arrives.
     */
    private DmccMessageChecksumType mChecksumType;
    /**
     * Raw byte taken off the end of the payload when the checksum type is XorAtFooter; reset()
     * sets it back to 0.
     */
    private byte mChecksumByteInCommand;

    /**
     * Written only through stateChange; resetStateOnInput and the switch in parseByte both read
     * it.
     */
    private DmccParserState mState;
    /**
     * May be null; log() checks for that, so the parser works without a logger.
     */
    private Logger mLogger;
    /**
     * True after one unescaped backslash in the payload, so the next byte is decoded as an escape
     * code rather than stored as is.
     */
    private Boolean mInPayloadEscape;
    
    /* Charset used to encode/decode strings into/from bytes */
    private Charset mCharset = Charset.forName("US-ASCII");
    
    /* String builder for building a header number. Once all digits of the
     * number have been parsed, it is converted into a number. */
    private StringBuilder mHdrNum = new StringBuilder();
    
    /* Payload parsed so far in the current message. */
    private List<Byte> mPayload = new ArrayList<>();
    
    /*
     * Remaining number of bytes of binary data. Only set in states BINARY_DATA,
     * AT_MESSAGE_END.
     */
    private int mBinaryDataLeft;
    
    /*
     * The declared size, in bytes, of any binary data to be received.
     */
    private int mTotalBinaryDataSize;
    
    DmccParser(Logger logger)
    {
        // reset() runs before the logger is set. This is harmless because reset() never logs.
        reset();
        mLogger = logger;
    }
    
    /**
     * Reset the parser to its initial state.
     */
    void reset()
    {
        mChecksumType = DmccMessageChecksumType.NoChecksum;
        mLastDmccMessage = new DmccMessage();
        stateChange(DmccParserState.EMPTY);
        // Clears header digits left over from a previous frame; otherwise the next number would be
        // appended to them.
        mHdrNum.setLength(0);
        mInPayloadEscape = false;
        mPayload.clear();
        mChecksumByteInCommand = 0;
        mBinaryDataLeft = 0;
        mTotalBinaryDataSize = 0;
    }
    
    /**
     * Parse a single byte.
     * 
     * @param b byte to parse
     * @return The new state of the parser.
     */
    DmccParserState parseByte(byte b)
    {
        // If the previous frame finished (AT_MESSAGE_END) or failed (ERROR), a fresh message is
        // started before this byte is read. After an error the parser therefore resynchronises on
        // the next '|'.
        resetStateOnInput();
        /* Take the character for easier processing. */
        char c = new String(new byte[]{b}, mCharset).charAt(0);
        
        switch(mState)
        {
            case EMPTY:
                // Only '|' may start a frame. A stray 'A' gives the error "unexpected byte: A
                // (first | is expected)" and the state stays ERROR until the next byte.
                if(b == '|')
                {
                    stateChange(DmccParserState.HEADER_BAR1);
                }
                else
                {
                    emitOffProtocolByteError(true, b);
                }
                break;
            
            case HEADER_BAR1:
                if(b == '|')
                {
                    stateChange(DmccParserState.HEADER_BAR2);
                }
                else
                {
                    emitOffProtocolByteError(false, b);
                }
                break;
            
            // After "||" every header field is optional. A digit starts the checksum type, ':'
            // skips to the command id, and ';' goes to the response flag. '>' ends a command
            // header at once, so "||>" is a command with no checksum.
            case HEADER_BAR2:
                if(Character.isDigit(c))
                {
                    /*
                     * Care needs to be taken, as the range of numbers fits
                     * neither into checksum type, nor into command id.
                     */
                    mHdrNum.append(c);
                    stateChange(DmccParserState.HEADER_FIRST_NUM);                     
                }
                else if (c == ':')
                {
                    stateChange(DmccParserState.HEADER_COLON1);
                }
                else if (c == ';')
                {
                    stateChange(DmccParserState.HEADER_SEMICOLON);
                }
                else if (c == '>')
                {
                    mLastDmccMessage.setType(DmccMessageType.Command);
                    stateChange(DmccParserState.HEADER_COMMAND_END);
                }
                else if (c == '[')
                {
                    mLastDmccMessage.setType(DmccMessageType.Response);
                    stateChange(DmccParserState.STATUS_OPEN_BRACKET);
                }
                else
                {
                    parseError(String
                            .format("invalid character after second bar: 0x%02X",
                                    b));
                }
                break;
                
            // Digits accumulate until the first non-digit. evalChecksumTypeString then validates
            // them, and the non-digit is handled as a separator only if validation succeeds. On
            // failure the state is already ERROR and that byte is dropped.
            case HEADER_FIRST_NUM:
                if (Character.isDigit(c))
                {
                    mHdrNum.append(c);
                }
                else
                {
                    if (evalChecksumTypeString(mHdrNum.toString()))
                    {
                        if (c == ':')
                        {
                            stateChange(DmccParserState.HEADER_COLON1);
                        }
                        else if (c == ';')
                        {
                            stateChange(DmccParserState.HEADER_SEMICOLON);
                        }
                        else if (c == '>')
                        {
                            mLastDmccMessage.setType(DmccMessageType.Command);
                            stateChange(DmccParserState.HEADER_COMMAND_END);
                        }
                        else if (c == '[')
                        {
                            mLastDmccMessage.setType(DmccMessageType.Response);
                            stateChange(DmccParserState.STATUS_OPEN_BRACKET);
                        }
                        else
                        {
                            parseError(String
                                    .format("invalid character after header number: 0x%02X",
                                            b));
                        }
                    }
                }
                break;
                
            // A digit starts the command id and clears mHdrNum, which still holds the checksum
            // digits. A second ':' with no digits skips the command id, as in "||1::5>".
            case HEADER_COLON1:
                if (Character.isDigit(c))
                {
                    mHdrNum.setLength(0);
                    mHdrNum.append(c);
                    stateChange(DmccParserState.HEADER_COMMAND_ID);
                }
                else if (c == ':')
                {
                    stateChange(DmccParserState.HEADER_COLON2);
                }
                else if (c == ';')
                {
                    stateChange(DmccParserState.HEADER_SEMICOLON);
                }
                else if (c == '>')
                {
                    mLastDmccMessage.setType(DmccMessageType.Command);
                    stateChange(DmccParserState.HEADER_COMMAND_END);
                }
                else if (c == '[')
                {
                    mLastDmccMessage.setType(DmccMessageType.Response);
                    stateChange(DmccParserState.STATUS_OPEN_BRACKET);
                }
                else
                {
                    parseError(String
                            .format("invalid character after header colon: 0x%02X",
                                    b));
                }
                break;
                
            // Digits can only make Integer.parseInt fail by overflow. A command id of 99999999999
            // therefore gives "invalid command id" and ERROR.
            case HEADER_COMMAND_ID:
                if (Character.isDigit(c))
                {
                    mHdrNum.append(c);
                }
                else
                {
                    // After the id ':' (a response id follows), ';', '>' or '[' may follow.
                    if (evalCommandIdString(mHdrNum.toString()))
                    {
                        if (c == ':')
                        {
                            stateChange(DmccParserState.HEADER_COLON2);
                        }
                        else if (c == ';')
                        {
                            stateChange(DmccParserState.HEADER_SEMICOLON);
                        }
                        else if (c == '>')
                        {
                            mLastDmccMessage.setType(DmccMessageType.Command);
                            stateChange(DmccParserState.HEADER_COMMAND_END);
                        }
                        else if (c == '[')
                        {
                            mLastDmccMessage.setType(DmccMessageType.Response);
                            stateChange(DmccParserState.STATUS_OPEN_BRACKET);
                        }
                        else
                        {
                            parseError(String
                                    .format("invalid character after command id: 0x%02X",
                                            b));
                        }
                    }
                }
                break;
            // Only one more ':' is allowed in a header. After the second colon a third ':' is
            // rejected.
            case HEADER_COLON2:
                if (Character.isDigit(c))
                {
                    mHdrNum.setLength(0);
                    mHdrNum.append(c);
                    stateChange(DmccParserState.HEADER_RESPONSE_ID);
                }
                else if (c == ';')
                {
                    stateChange(DmccParserState.HEADER_SEMICOLON);
                }
                else if (c == '>')
                {
                    mLastDmccMessage.setType(DmccMessageType.Command);
                    stateChange(DmccParserState.HEADER_COMMAND_END);
                }
                else if (c == '[')
                {
                    mLastDmccMessage.setType(DmccMessageType.Response);
                    stateChange(DmccParserState.STATUS_OPEN_BRACKET);
                }
                else
                {
                    parseError(String
                            .format("invalid character after header colon: 0x%02X",
                                    b));
                }
                break;
            // Collects the response id until ';', '>' or '['. A ':' here is an error, because no
            // header field follows the response id.
            case HEADER_RESPONSE_ID:
                if (Character.isDigit(c))
                {
                    mHdrNum.append(c);
                }
                else
                {
                    if (evalResponseIdString(mHdrNum.toString()))
                    {
                        if (c == ';')
                        {
                            stateChange(DmccParserState.HEADER_SEMICOLON);
                        }
                        else if (c == '>')
                        {
                            mLastDmccMessage.setType(DmccMessageType.Command);
                            stateChange(DmccParserState.HEADER_COMMAND_END);
                        }
                        else if (c == '[')
                        {
                            mLastDmccMessage.setType(DmccMessageType.Response);
                            stateChange(DmccParserState.STATUS_OPEN_BRACKET);
                        }
                        else
                        {
                            parseError(String
                                    .format("invalid character after response id: 0x%02X",
                                            b));
                        }
                    }
                }
                break;
            // Exactly one digit is accepted, '1' or '0', and it records whether a status code is
            // to be sent. "||1:12;1>" is accepted.
            case HEADER_SEMICOLON:
                if (c == '1')
                {
                    mLastDmccMessage
                            .setStatusCodeRequestType(DmccMessageStatusCodeRequestType.Send);
                    stateChange(DmccParserState.HEADER_RESP_MODE_FLAG);
                }
                else if (c == '0')
                {
                    mLastDmccMessage
                            .setStatusCodeRequestType(DmccMessageStatusCodeRequestType.DoNotSend);
                    stateChange(DmccParserState.HEADER_RESP_MODE_FLAG);
                }
                else
                {
                    parseError(String
                            .format("invalid character after command id: 0x%02X",
                                    b));
                }
                break;
            // After the flag only '>' may follow, so a header such as "||;1[0]" with a status
            // bracket is rejected.
            case HEADER_RESP_MODE_FLAG:
                if(c == '>')
                {
                    mLastDmccMessage.setType(DmccMessageType.Command);
                    stateChange(DmccParserState.HEADER_COMMAND_END);
                }
                else
                {
                    parseError(String.format(
                            "invalid character after response mode flag: 0x%02X", b));                    
                }
                break;
            // A status needs at least one digit, so "[]" is an error. mHdrNum is cleared because
            // it may still hold a header number.
            case STATUS_OPEN_BRACKET:
                if (Character.isDigit(c))
                {
                    mHdrNum.setLength(0);
                    mHdrNum.append(c);
                    stateChange(DmccParserState.STATUS_CODE);
                }
                else
                {
                    parseError(String
                            .format("invalid character after opening bracket: 0x%02X",
                                    b));                    
                }
                break;
            // "||:3[0]" traces as a command id of 3, type Response and status 0. Only ']' may end
            // the digits.
            case STATUS_CODE:
                if (Character.isDigit(c))
                {
                    mHdrNum.append(c);
                }
                else
                {
                    if(evalStatusCodeString(mHdrNum.toString()))
                    {
                        if(c == ']')
                        {
                            stateChange(DmccParserState.STATUS_CLOSE_BRACKET);
                        }
                        else
                        {
                            parseError(String
                                .format("invalid character in status code: 0x%02X",
                                        b));
                        }                        
                    }
                }
                break;
            // The byte right after ']' is already the first payload byte, so it is switched to
            // PAYLOAD and stored in the same step.
            case STATUS_CLOSE_BRACKET:
                stateChange(DmccParserState.PAYLOAD);
                storePayloadByte(b);
                break;
            // Same as after ']'. In "||>\r\n" the CR moves to FOOTER_CR and the LF completes an
            // empty payload.
            case HEADER_COMMAND_END:
                stateChange(DmccParserState.PAYLOAD);
                storePayloadByte(b);
                break;
            case PAYLOAD:
                storePayloadByte(b);
                break;
            // In FOOTER_CR the state does not return to PAYLOAD. Bytes other than LF are still
            // stored, and the next LF ends the payload.
            case FOOTER_CR:
                storePayloadByte(b);
                break;
            // AT_MESSAGE_END never reaches this switch, because resetStateOnInput resets it first.
            // In FOOTER_LF bytes are read and discarded until setExpectedBinaryDataSize or reset
            // changes the state.
            case AT_MESSAGE_END:
            case FOOTER_LF:
                break;
            // mBinaryDataLeft counts down one per byte and moves to AT_MESSAGE_END at zero.
            case BINARY_DATA:
                storeBinaryDataByte(b);
                break;
            // Reached for enum values with no case here, such as a state set from outside through
            // stateChange.
            default:
                parseError(String.format("invalid parser state: %s", mState
                        .toString()));
                break;
        }
        // Equals getState() after this byte.
        return mState;
    }

    /**
     * Parse a series of bytes.
     * 
     * @param bytes byte sequence
     * @return The new state of the parser.
     */
    DmccParserState parseBytes(byte[] bytes)
    {
        resetStateOnInput();
        // The loop stops at the first ERROR or AT_HEADER_END, and later bytes in the array are not
        // parsed by this call. In FOOTER_LF the remaining bytes are consumed and ignored, because
        // parseByte does nothing with them.
        for (byte b : bytes)
        {
            parseByte(b);
            if (mState == DmccParserState.ERROR
                    || mState == DmccParserState.AT_HEADER_END)
            {
                return mState;
            }
        }
        return mState;
    }
    
    /**
     * Set the expected number of bytes of binary data remaining to be received.
     *
     * @param expectedBinarySize The expected number of bytes.
     */
    void setExpectedBinaryDataSize(int expectedBinarySize)
    {
        // The current state is not checked. A positive size sets up a ByteArrayOutputStream with
        // that initial capacity for storeBinaryDataByte and storeBinaryDataBytes. A size of zero
        // or below ends the message at once, so the next parse call starts a new frame.
        if(expectedBinarySize > 0)
        {
            mBinaryDataLeft = expectedBinarySize;
            mLastDmccMessage.setBinaryData(new ByteArrayOutputStream(
                    mBinaryDataLeft));
            stateChange(DmccParserState.BINARY_DATA);
        }
        else
        {
            // If the data size is 0 we never expect the message to contain
            // binary data so we can immediatelly leave the BINARY_DATA state
            stateChange(DmccParserState.AT_MESSAGE_END);
        }
    }
    
    /**
     * Store the next number of bytes.
     *
     * @param bytes Binary data from the next receive block
     * @param offset the start position in the buffer.
     * @param size The size of data in bytes.
     */
    void storeBinaryDataBytes(byte[] bytes, int offset, int size)
    {
        // A chunk larger than what remains is rejected as a whole and nothing is written. With 10
        // bytes left, a 12-byte chunk gives ERROR, while exactly 10 gives AT_MESSAGE_END. This
        // relies on the stream set up by setExpectedBinaryDataSize.
        if(mBinaryDataLeft < size)
        {
            stateChange(DmccParserState.ERROR);
            return;
        }

        mLastDmccMessage.getBinaryData().write(bytes, offset, size);
        mBinaryDataLeft -= size;
        if (mBinaryDataLeft == 0)
        {
            stateChange(DmccParserState.AT_MESSAGE_END);
        }
    }

    /**
     * Store the number as checksum type.
     * @param val the parsed header number
     */
    private Boolean evalChecksumTypeString(String val)
    {
        // The comparison is on strings, not numbers, so "00" or "01" fail as an invalid checksum
        // type.
        if (val.equals("0"))
        {
            mChecksumType = DmccMessageChecksumType.NoChecksum;
        }
        else if (val.equals("1"))
        {
            mChecksumType = DmccMessageChecksumType.XorAtFooter;
        }
        else
        {
            parseError(String.format("invalid checksum type: %s", val));
            return false;
        }
        return true;
    }
    
    /**
     * Store the command id.
     *
     * @param val the parsed header number
     */
    private Boolean evalCommandIdString(String val)
    {
        // The string only ever contains digits and starts with at least one digit, so
        // NumberFormatException here means the value does not fit in an int.
        try
        {
            mLastDmccMessage.setCommandId(Integer.parseInt(val));
            return true;
        }
        catch (NumberFormatException e)
        {
            parseError(String.format("invalid command id: %s", val));
            return false;
        }
    }
    
    /**
     * Store the response id.
     * @param val the parsed header number
     */
    private Boolean evalResponseIdString(String val)
    {
        // Works the same way as evalCommandIdString; only an id too large for an int fails.
        try
        {
            mLastDmccMessage.setResponseId(Integer.parseInt(val));
            return true;
        }
        catch (NumberFormatException e)
        {
            parseError(String.format("invalid response id: %s", val));
            return false;
        }
    }
    
    /**
     * Store the response status code.
     * @param val the parsed status code number
     */
    private Boolean evalStatusCodeString(String val)
    {
        // Same overflow rule as the ids. ']' is checked only after this returns true.
        try
        {
            mLastDmccMessage.setResponseStatusCode(Integer.parseInt(val));
            return true;
        }
        catch (NumberFormatException e)
        {
            parseError(String.format("invalid status code: %s", val));
            return false;
        }
    }
    
    /*
     * Store the next byte of payload. Parses payloads escape sequences and
     * updates state to PAYLOAD or FOOTER_CR as appropriate.
     */
    private void storePayloadByte(byte b)
    {
        // Decodes backslash escapes: \t, \r, \n, \" and \| become the plain byte, and two
        // backslashes become one. A backslash before any other byte keeps both bytes and logs it.
        // The payload bytes a\tb therefore store 'a', TAB, 'b'.
        switch(b)
        {
        case '\r':
            /* A second CR in a row is kept as payload. */
            if (mState == DmccParserState.FOOTER_CR)
            {
                mPayload.add(b);
            }
            else
            {
                // A backslash right before the footer CR is stored as a literal backslash. This
                // also clears the flag, so the escape does not carry into the next frame.
                if (mInPayloadEscape)
                {
                    mPayload.add((byte) '\\');
                    mInPayloadEscape = false;
                }
                stateChange(DmccParserState.FOOTER_CR);
            }
            break;
        case '\\':
            if (mInPayloadEscape)
            {
                mPayload.add((byte) '\\');
                mInPayloadEscape = false;
            }
            else
            {
                mInPayloadEscape = true;
            }
            break;
        case '\n':
            /* If last character was CR, we will terminate the payload. */
            if (mState == DmccParserState.FOOTER_CR)
            {
                // The LF after the footer CR finishes the payload, and FOOTER_LF is set before the
                // checksum check so that the error test below can see a failure. For example,
                // payload "ABC" plus a checksum byte becomes "ABC" with that byte kept in
                // mChecksumByteInCommand.
                stateChange(DmccParserState.FOOTER_LF);
                /*
                 * Pull out the last byte as checksum if configured for one and
                 * terminate the message buffer.
                 */
                if (mChecksumType == DmccMessageChecksumType.XorAtFooter)
                {
                    // With XorAtFooter and an empty payload there is no byte to take off. The
                    // error leaves the message payload unset.
                    if (mPayload.size() < 1)
                    {
                        parseError("missing checksum byte");
                    }
                    else
                    {
                        mChecksumByteInCommand = mPayload.get(mPayload.size() - 1);
                        mPayload.remove(mPayload.size() - 1);
                    }
                }
                if(mState != DmccParserState.ERROR)
                {
                    // Decoding uses the charset set at this moment, so setCharset between frames
                    // changes how the next payload is read.
                    mLastDmccMessage.setPayLoad(new String(
                            toByteArray(mPayload), mCharset));
                    mPayload.clear();
                }
            }
            else
            {
                // An LF not preceded by the footer CR is ordinary payload.
                mPayload.add(b);
            }
            break;
        case 't':
            if (mInPayloadEscape)
            {
                mPayload.add((byte) '\t');
                mInPayloadEscape = false;
            }
            else
            {
                mPayload.add(b);
            }
            break;
        case 'r':
            if (mInPayloadEscape)
            {
                mPayload.add((byte) '\r');
                mInPayloadEscape = false;
            }
            else
            {
                mPayload.add(b);
            }
            break;
        case 'n':
            if (mInPayloadEscape)
            {
                mPayload.add((byte) '\n');
                mInPayloadEscape = false;
            }
            else
            {
                mPayload.add(b);
            }
            break;
        case '"':
            if (mInPayloadEscape)
            {
                mPayload.add((byte) '"');
                mInPayloadEscape = false;
            }
            else
            {
                mPayload.add(b);
            }
            break;
        case '|':
            if (mInPayloadEscape)
            {
                mPayload.add((byte) '|');
                mInPayloadEscape = false;
            }
            else
            {
                mPayload.add(b);
            }
            break;
        default:
            // Both the backslash and the byte are kept, so an unknown escape such as \x passes
            // through unchanged.
            if (mInPayloadEscape)
            {
                mPayload.add((byte) '\\');
                mPayload.add(b);
                log("DMCC parser",
                        String.format(
                                "invalid escaped character: '%d', accepted as '\\%d'",
                                b, b));
                mInPayloadEscape = false;
            }
            else
            {
                mPayload.add(b);
            }
            break;
        }
    }

    /*
     * Store a byte of binary data.
     */
    private void storeBinaryDataByte(byte b)
    {
        // Precondition: setExpectedBinaryDataSize was called with a positive size for this
        // message, so the binary stream exists.
        mLastDmccMessage.getBinaryData().write(b);
        mBinaryDataLeft--;
        if (mBinaryDataLeft == 0)
        {
            stateChange(DmccParserState.AT_MESSAGE_END);
        }
    }
    
    /**
     * Reset the parser if it is empty, at the end of a message or in the
     * error state.
     */
    private void resetStateOnInput()
    {
        // Resetting after AT_MESSAGE_END replaces the message object, so the caller must fetch the
        // finished message with getLastDmccMessage before sending more input. Resetting in EMPTY
        // only repeats the start-up values.
        if (mState == DmccParserState.EMPTY
                || mState == DmccParserState.AT_MESSAGE_END)
        {
            reset();
        }
        // Clears the error and any partial header, payload or escape flag, so the next byte is
        // read as the start of a frame.
        if (mState == DmccParserState.ERROR)
        {
            reset();
        }
    }
    
    /**
     * Called when a wrong byte is found at the beginning of a DMCC header.
     *
     * @param isFirst Whether the bar is expected first or second neighbouring.
     *            
     * @param b The byte found.
     */
    private void emitOffProtocolByteError(Boolean isFirst, byte b)
    {
        String byteWrittenOut = null;
        // Control bytes are written as their hex value. Java bytes are signed, so bytes from
        // 0x80 up also land here.
        if(b < ' ')
        {
            // A byte of 0xFF prints as "<0xFF>". The %02X format turns a negative byte into its
            // unsigned two-digit hex form.
            byteWrittenOut = String.format("<0x%02X>", b);
        }
        else
        {
            byteWrittenOut = new String(new byte[] {b}, mCharset);
        }

        // isFirst only picks the word in the message: "first" when the opening bar was missing,
        // "second" when the byte after the first bar was not a bar.
        parseError(String.format("unexpected byte: %s (%s | is expected)",
                byteWrittenOut, (isFirst) ? "first" : "second"));
    }
    
    /** Report a parser error. */
    private void parseError(String reason)
    {
        // Callers check for ERROR after calling this; the next input call then resets the parser
        // through resetStateOnInput.
        log("DMCC parser", String.format("parse error: %s", reason));
        stateChange(DmccParserState.ERROR);
    }
    
    /** Log a message, if logger is available. */
    private void log(String component, String message)
    {
        // Skips output when there is no logger or it is disabled, so parse errors still change the
        // state without being reported.
        if (mLogger != null && mLogger.isEnabled())
        {
            mLogger.log(component, message);
        }
    }
    
    /**
     * Return state of parser.
     * 
     * @return state
     */
    DmccParserState getState()
    {
        return mState;
    }
    
    /** Set state of parser.
     * 
     * @param state new state
     */
    void stateChange(DmccParserState state)
    {
        // Accepts any state without a check; each state change in this class goes through here.
        mState = state;
    }
    
    /**
     * States of the parser.
     */
    enum DmccParserState
    {
        /**
         * No frame in progress. reset() always returns here.
         */
        EMPTY,
        ERROR,
        /**
         * parseBytes stops early when this state is reached.
         */
        AT_HEADER_END,
        /**
         * Message complete, including any binary data. The next byte starts a new frame.
         */
        AT_MESSAGE_END,
        HEADER_BAR1,
        HEADER_BAR2,
        HEADER_CHECKSUM_TYPE,
        HEADER_COLON1,
        HEADER_COMMAND_ID,
        HEADER_SEMICOLON,
        HEADER_RESP_MODE_FLAG,
        HEADER_COMMAND_END,
        PAYLOAD,
        CHECKSUM,
        FOOTER_CR,
        /**
         * Payload complete. Bytes are ignored until setExpectedBinaryDataSize is called.
         */
        FOOTER_LF,
        HEADER_COLON2,
        HEADER_RESPONSE_ID,
        STATUS_OPEN_BRACKET,
        STATUS_CODE,
        STATUS_CLOSE_BRACKET,
        /**
         * Counting down mBinaryDataLeft until it reaches zero.
         */
        BINARY_DATA,
        HEADER_FIRST_NUM
    }

    DmccMessage getLastDmccMessage()
    {
        // Returns the live object being filled, not a copy, so its fields change as parsing goes
        // on until the next reset.
        return mLastDmccMessage;
    }
    
    Charset getCharset()
    {
        return mCharset;
    }
    
    void setCharset(Charset charset)
    {
        // Affects how each byte is turned into a char for header checks and how the payload is
        // decoded. Changing it in the middle of a frame mixes both charsets in one message.
        mCharset = charset;
    }
    
    /* Convert list of Byte into a contiguous array of primitive bytes. */
    private byte[] toByteArray(List<Byte> list)
    {
        // Unboxes each Byte into a primitive array of the same length and order.
        byte[] result = new byte[list.size()];
        Iterator<Byte> iterator = list.iterator();
        int i = 0;
        while (iterator.hasNext())
        {
            result[i++] = iterator.next();
        }
        return result;
    }

    /**
     * Set the total size, in bytes, of any binary data expected to be received.
     *
     * @param totalBinaryDataSize the size in bytes.
     */
    void setTotalBinaryDataSize(int totalBinaryDataSize)
    {
        // Only stored. reset() sets it back to zero, and it is separate from the countdown that
        // setExpectedBinaryDataSize starts.
        mTotalBinaryDataSize = totalBinaryDataSize;
    }

    /**
     * Get the declared size, in bytes, of any binary data to be received.
     * @return the size in bytes.
     */
    int getTotalBinaryDataSize()
    {
        // Returns the value from setTotalBinaryDataSize, or zero after a reset.
        return mTotalBinaryDataSize;
    }
}
