/*
 * Lets the device camera act as a reader. Written DMCC command frames are parsed byte by byte.
 * Each complete command is looked up by name in a table with one entry per DmccCommands value, and
 * its reply is framed as a DMCC response and queued. Reads drain that queue one frame at a time
 * and keep a partly read frame between calls. disconnect queues the shared empty CLOSED marker so
 * a blocked reader returns -1, and connect clears the queue and creates a fresh PartialView. The
 * param_ fields hold the settings the commands read and change.
 */
package com.solvilio.dataman.sdk;

import com.manateeworks.cameramanager.PartialView;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The phone camera as a reader: each DMCC command written to it runs the CameraCommands of its
 * name, and the answer frame is queued for reading.
 */
class CameraConnector
        extends AbstractSystemConnector
{
    /**
     * Default for param_maxThreads: the number of processors the runtime reports.
     */
    final int MAX_THREADS = Runtime.getRuntime().availableProcessors();

    // Settings that the camera commands read and write
    int param_effortLevel = 2;
    int param_triggerType = 2;
    int param_imageFormat;
    int param_jpegQuality = 80;
    int param_imageSize;
    int param_resultType;
    int param_focusTime = 2000;
    int param_timeout = 10000;
    int param_dmcc_response;
    int param_dmcc_header;
    int numberOfBeeps = 1;
    int beepPitch;
    int param_numberOfCodes = 1;
    int param_max_DM = 1;
    int param_max_QR_Maxi_Aztec = 1;
    int param_max_1D_Stacked_Postal = 1;
    int param_max_DotCode = 1;
    boolean param_allowPartial;
    int param_allowReRead;
    int param_cameraMode;
    boolean param_startWithFlash;
    int param_duplicates_timeout;
    int param_maxThreads = MAX_THREADS;
    boolean param_targetDecodingEnabled;
    int param_targetDecodingLeftPosition;
    int param_targetDecodingTopPosition;
    int param_targetDecodingWidth = 100;
    int param_targetDecodingHeight = 100;
    boolean param_displayTargetEnabled;
    boolean param_targetDecodingUseCentering;
    boolean usePercentageROI = true;
    int zoomLevel;
    int param_ZoomLevel1;
    int param_ZoomLevel2;
    PartialView partialView;

    /**
     * Compared by identity in readImpl; a real answer frame is never empty, because it always
     * starts with a header.
     */
    private static final byte[] CLOSED = new byte[0];
    /**
     * Keyed by dmccName; run upper-cases the name before the lookup, so only upper-case keys can
     * match.
     */
    private final Map<String, CameraCommands> mCommands = new HashMap<>();
    private final DmccParser mParser = new DmccParser(null);
    /**
     * Thread-safe and unbounded: writeImpl adds whole frames and readImpl takes them, so the
     * writing and reading threads meet only here.
     */
    private final BlockingQueue<byte[]> mAnswers = new LinkedBlockingQueue<>();
    private byte[] mAnswer;
    private int mAnswerOffset;

    CameraConnector()
    {
        for (DmccCommands command : DmccCommands.values())
        {
            mCommands.put(command.dmccName, newCommand(command));
        }
    }

    private CameraCommands newCommand(DmccCommands c)
    {
        // Chooses the constructor by how many defaults the command declares; when there are more
        // than three, only the first three are passed.
        switch (c.defaults.length)
        {
            case 0:
                return new CameraCommands(this, c, c.symbology, c.value, true, true, false, false);
            case 1:
                return new CameraCommands(this, c, c.symbology, c.value, true, true, false, false, c.defaults[0]);
            case 2:
                return new CameraCommands(this, c, c.symbology, c.value, true, true, false, false, c.defaults[0], c.defaults[1]);
            default:
                return new CameraCommands(this, c, c.symbology, c.value, true, true, false, false, c.defaults[0], c.defaults[1], c.defaults[2]);
        }
    }

    @Override
    protected int connectImpl(int timeout)
    {
        partialView = new PartialView();
        // Drops answers and any CLOSED marker left from the last session, so the reader of a new
        // session does not end at once.
        mAnswers.clear();
        return 0;
    }

    @Override
    protected void disconnectImpl()
    {
        partialView = null;
        mAnswers.add(CLOSED);
    }

    /**
     * Parses the DMCC commands in the buffer and queues the answer of each.
     */
    @Override
    protected synchronized void writeImpl(byte[] buffer, int offset, int count)
    {
        // A single write may hold several commands or only part of one; the parser keeps its state
        // across calls, so a command split over two writes is answered when its footer arrives.
        for (int i = offset; i < offset + count; i++)
        {
            if (mParser.parseByte(buffer[i]) == DmccParser.DmccParserState.FOOTER_LF)
            {
                mParser.setExpectedBinaryDataSize(0);
                DmccMessage command = mParser.getLastDmccMessage();
                String answer = run(command.getPayLoad());
                // A reply equal to one of the DmccResponseStatusCode errors becomes the bracketed
                // status with no payload; any other reply becomes status 0 with the reply as
                // payload. For example, id 5 with reply 80 gives ||:5[0]80, and id 5 with reply
                // 101 gives ||:5[101].
                String frame = answer.matches("101|102|104|501")
                        ? "||:" + command.getCommandId() + "[" + answer + "]\r\n"
                        : "||:" + command.getCommandId() + "[0]" + answer + "\r\n";
                mAnswers.add(frame.getBytes(StandardCharsets.US_ASCII));
            }
        }
    }

    /**
     * GET name, SET name values, or another command word with its values; ON is 1 and OFF 0.
     *
     * @return the reply of the named command; "101" for an unknown name, "102" for a value that is
     *         not a number.
     */
    private String run(String command)
    {
        // For a known name N, the command SET N 7 on gives operation SET, the name at index 1,
        // count 2 and args 7, 1, 0.
        String[] words = command.trim().split("\\s+");
        String first = words[0].toUpperCase();
        Operation operation = first.equals("GET") ? Operation.GET : first.equals("SET") ? Operation.SET : Operation.OTHER;
        int nameIndex = operation == Operation.OTHER ? 0 : 1;
        // A bare GET or SET has no name word, so it is answered 101, the same as an unknown name.
        CameraCommands cameraCommand = words.length > nameIndex ? mCommands.get(words[nameIndex].toUpperCase()) : null;
        if (cameraCommand == null)
        {
            return "101";
        }
        // Only the first three values are parsed and unused slots stay 0, but count still reports
        // every word after the name.
        int[] args = new int[3];
        int count = words.length - nameIndex - 1;
        for (int i = 0; i < Math.min(count, args.length); i++)
        {
            String value = words[nameIndex + 1 + i].toUpperCase();
            try
            {
                // ON and OFF match in any case because the word was upper-cased first; a number
                // beyond int range also fails parsing and gives 102.
                args[i] = value.equals("ON") ? 1 : value.equals("OFF") ? 0 : Integer.parseInt(value);
            }
            catch (NumberFormatException e)
            {
                return "102";
            }
        }
        return cameraCommand.run(operation, args[0], args[1], args[2], count);
    }

    /**
     * Returns queued answer bytes; 0 on timeout, -1 once closed.
     */
    @Override
    protected int readImpl(byte[] buffer, int offset, int count, int timeout)
    {
        try
        {
            if (mAnswer == null)
            {
                // A positive timeout waits at most that many milliseconds; zero or less blocks
                // until a frame or the CLOSED marker arrives.
                mAnswer = timeout > 0 ? mAnswers.poll(timeout, TimeUnit.MILLISECONDS) : mAnswers.take();
                mAnswerOffset = 0;
                if (mAnswer == null)
                {
                    return 0;
                }
            }
            // The marker is consumed, so a later read waits again until something new is queued.
            if (mAnswer == CLOSED)
            {
                mAnswer = null;
                return -1;
            }
            // A frame longer than count is handed out over several reads: a 10-byte frame read
            // with count 4 returns 4, then 4, then 2.
            int n = Math.min(count, mAnswer.length - mAnswerOffset);
            System.arraycopy(mAnswer, mAnswerOffset, buffer, offset, n);
            mAnswerOffset += n;
            if (mAnswerOffset == mAnswer.length)
            {
                mAnswer = null;
            }
            return n;
        }
        catch (InterruptedException e)
        {
            // An interrupted read is reported the same way as a closed connection.
            return -1;
        }
    }
}
