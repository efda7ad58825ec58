/*
 * Drives one reader connection through the connector it is built with. sendCommand writes a DMCC
 * command frame under a fresh id and parks a future under that id. A daemon reader thread started
 * by connect feeds every received byte to the parser. It completes the future whose id matches an
 * answer, and it passes results, which carry a negative command id, to the listener set for their
 * type. When the connection ends, the reader fails every command still waiting. The expected order
 * of calls is connect, then sendCommand, then disconnect; listeners are volatile and can change at
 * any time.
 */
package com.solvilio.dataman.sdk;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A reader, reached through a connector: sends DMCC commands and hands the results that the reader
 * sends by itself to the listeners of their types.
 */
public class DataManSystem
{
    public interface OnReadStringArrivedListener
    {
        void onReadStringArrived(DataManSystem dataManSystem, int id, String response);
    }

    public interface OnXmlResultArrivedListener
    {
        void onXmlResultArrived(DataManSystem dataManSystem, int id, String response);
    }

    public interface OnImageDataArrivedListener
    {
        void onImageDataArrived(DataManSystem dataManSystem, int id, byte[] response);
    }

    public interface OnImageGraphicsArrivedListener
    {
        void onImageGraphicsArrived(DataManSystem dataManSystem, int id, String response);
    }

    public interface OnXmlStatisticsArrivedListener
    {
        void onXmlStatisticsArrived(DataManSystem dataManSystem, String response);
    }

    public interface OnTrainingResultArrivedListener
    {
        void onTrainingResultArrived(DataManSystem dataManSystem, String response);
    }

    public interface OnCodeQualityDataArrivedListener
    {
        void onCodeQualityDataArrived(DataManSystem dataManSystem, String response);
    }

    private final AbstractSystemConnector mConnector;
    /**
     * One logger serves this parser and, through setLogger in the constructor, the connector as
     * well.
     */
    private final Logger mLogger = new Logger();
    private final DmccParser mParser = new DmccParser(mLogger);
    /**
     * Ids start at 1 and rise with each command, apart from the negative command id that dispatch
     * uses to recognise a result.
     */
    private final AtomicInteger mNextCommandId = new AtomicInteger(1);
    /**
     * Concurrent because caller threads add and remove entries while the reader thread looks them
     * up and fails them.
     */
    private final Map<Integer, CompletableFuture<DmccMessage>> mPendingCommands = new ConcurrentHashMap<>();
    private volatile Thread mReader;

    private volatile OnReadStringArrivedListener mReadStringListener;
    private volatile OnXmlResultArrivedListener mXmlResultListener;
    private volatile OnImageDataArrivedListener mImageDataListener;
    private volatile OnImageGraphicsArrivedListener mImageGraphicsListener;
    private volatile OnXmlStatisticsArrivedListener mXmlStatisticsListener;
    private volatile OnTrainingResultArrivedListener mTrainingResultListener;
    private volatile OnCodeQualityDataArrivedListener mCodeQualityDataListener;

    DataManSystem(AbstractSystemConnector connector)
    {
        mConnector = connector;
        mConnector.setLogger(mLogger);
    }

    /**
     * A reader on the network, at DMCC's port 23.
     */
    public static DataManSystem createDataManSystemForEthernet(InetAddress address)
    {
        return new DataManSystem(new EthernetConnector(address));
    }

    public static DataManSystem createDataManSystemForEthernet(InetAddress address, int port)
    {
        return new DataManSystem(new EthernetConnector(address, port));
    }

    /**
     * The phone camera as a reader, answering DMCC commands on the decoder's settings.
     */
    public static DataManSystem createDataManSystemForCamera()
    {
        return new DataManSystem(new CameraConnector());
    }

    /**
     * Opens the connection and starts the thread that reads what the reader sends.
     */
    public void connect(int timeout) throws Exception
    {
        // If this throws, no reader thread starts and the exception reaches the caller.
        mConnector.connect(timeout);
        Thread reader = new Thread(this::readFrames, "DataManSystem reader");
        // Daemon, so a reader blocked on the connection does not keep the process alive.
        reader.setDaemon(true);
        mReader = reader;
        reader.start();
    }

    /**
     * Closes the connection and returns once its reader thread has ended, so the next connect
     * starts clean. Called from that thread itself, it does not wait.
     */
    public void disconnect() throws Exception
    {
        // Closing first makes the blocked read return -1, which ends readFrames and lets join
        // return.
        mConnector.disconnect();
        Thread reader = mReader;
        if (reader != null && reader != Thread.currentThread())
        {
            // join has no time limit; it returns after readFrames has failed the pending commands.
            reader.join();
        }
    }

    /**
     * Sends the command with the next command id and waits for the answer with that id.
     *
     * @param timeout milliseconds to wait for the answer.
     * @return the answer, or a response holding the error on timeout or a lost connection.
     */
    public DmccResponse sendCommand(String command, int timeout)
    {
        int commandId = mNextCommandId.getAndIncrement();
        CompletableFuture<DmccMessage> answer = new CompletableFuture<>();
        // Registered before the write, so an answer that arrives before get is called still finds
        // its future.
        mPendingCommands.put(commandId, answer);
        long start = System.currentTimeMillis();
        try
        {
            // Not being connected is reported through the response rather than thrown, the same as
            // every other failure below.
            if (mConnector.getConnectionState() != SystemConnectorState.Connected)
            {
                throw new IOException("Not connected");
            }
            // The ;1 asks for a status code in the answer. For example, id 3 and command GET X
            // give the ASCII bytes ||:3;1>GET X followed by CR LF.
            byte[] frame = ("||:" + commandId + ";1>" + command + "\r\n").getBytes(StandardCharsets.US_ASCII);
            mConnector.write(frame, 0, frame.length);
            // Blocks the caller; with a timeout of 0 or less, get throws TimeoutException at once
            // unless the answer has already arrived.
            DmccMessage message = answer.get(timeout, TimeUnit.MILLISECONDS);
            // A status that is not in DmccResponseStatusCode becomes INVALID_STATUS_CODE, and a
            // missing binary part becomes null.
            DmccResponse response = new DmccResponse(commandId, message.getResponseId(),
                    DmccResponseStatusCode.fromValue(message.getResponseStatusCode()), message.getPayLoad(),
                    message.getBinaryData() == null ? null : message.getBinaryData().toByteArray());
            response.setCommandRoundtripTime(System.currentTimeMillis() - start);
            return response;
        }
        catch (TimeoutException e)
        {
            return new DmccResponse(new TimeoutException("No answer to command " + commandId + " within " + timeout + " ms"));
        }
        catch (ExecutionException e)
        {
            // The reader thread fails futures only with IOException, so the cast of the cause
            // holds.
            return new DmccResponse((Exception) e.getCause());
        }
        catch (Exception e)
        {
            return new DmccResponse(e);
        }
        finally
        {
            // Always removed, so a late answer to a timed-out command finds no future and dispatch
            // drops it.
            mPendingCommands.remove(commandId);
        }
    }

    /**
     * Feeds every byte to the parser until the connection ends, then fails the waiting commands.
     */
    private void readFrames()
    {
        // A single read may bring part of a frame or several frames; the parser carries its state
        // across reads.
        byte[] buffer = new byte[4096];
        int count;
        // With timeout 0 a CameraConnector read blocks; a result of 0 just loops again, and -1
        // ends the loop.
        while ((count = mConnector.read(buffer, 0, buffer.length, 0)) >= 0)
        {
            for (int i = 0; i < count; i++)
            {
                DmccParser.DmccParserState state = mParser.parseByte(buffer[i]);
                if (state == DmccParser.DmccParserState.FOOTER_LF)
                {
                    // At the footer the parser must learn how many binary bytes follow. The state
                    // is read again because a size of 0 can move the parser straight to
                    // AT_MESSAGE_END.
                    mParser.setExpectedBinaryDataSize(getBinaryDataSize(mParser.getLastDmccMessage()));
                    state = mParser.getState();
                }
                if (state == DmccParser.DmccParserState.AT_MESSAGE_END)
                {
                    dispatch(mParser.getLastDmccMessage());
                }
            }
        }
        // Runs once the connection ends, so any sendCommand still waiting returns Connection
        // closed instead of waiting out its timeout.
        for (CompletableFuture<DmccMessage> answer : mPendingCommands.values())
        {
            answer.completeExceptionally(new IOException("Connection closed"));
        }
    }

    /**
     * An IMAGE result carries the byte count of the binary data that follows its frame.
     */
    private static int getBinaryDataSize(DmccMessage message)
    {
        String payload = message.getPayLoad();
        // Only results count, not answers. For example, payload IMAGE 2048 gives 2048, while IMAGE
        // abc gives 0. IMAGE_GRAPHICS gives 0 as well, because the name must be followed by a
        // space.
        if (message.getCommandId() < 0 && payload != null && payload.startsWith(ResultType.IMAGE.name() + " "))
        {
            try
            {
                return Integer.parseInt(payload.substring(ResultType.IMAGE.name().length() + 1).trim());
            }
            catch (NumberFormatException e)
            {
                return 0;
            }
        }
        return 0;
    }

    /**
     * An answer completes the command with its id; a result goes to the listener of its type.
     */
    private void dispatch(DmccMessage message)
    {
        if (message.getCommandId() >= 0)
        {
            // A missing future means no caller is waiting, for instance after a timeout, so the
            // answer is dropped.
            CompletableFuture<DmccMessage> answer = mPendingCommands.get(message.getCommandId());
            if (answer != null)
            {
                answer.complete(message);
            }
            return;
        }
        // The payload is the type name, a space and then the data, so READ_STRING 12345 gives type
        // READ_STRING and data 12345. With no space, the whole payload is the name and the data is
        // empty.
        String payload = message.getPayLoad() == null ? "" : message.getPayLoad();
        int space = payload.indexOf(' ');
        String data = space < 0 ? "" : payload.substring(space + 1);
        int id = message.getResponseId();
        ResultType type;
        try
        {
            // valueOf is case-sensitive and rejects an empty name; results with such names are
            // logged and dropped.
            type = ResultType.valueOf(space < 0 ? payload : payload.substring(0, space));
        }
        catch (IllegalArgumentException e)
        {
            mConnector.log("DataManSystem.dispatch", "Unknown result: " + payload);
            return;
        }
        switch (type)
        {
            case READ_STRING:
            // XML_CONTENT results also go to the read-string listener.
            case XML_CONTENT:
                if (mReadStringListener != null) mReadStringListener.onReadStringArrived(this, id, data);
                break;
            case READ_XML:
                if (mXmlResultListener != null) mXmlResultListener.onXmlResultArrived(this, id, data);
                break;
            case IMAGE:
                // Image data is the binary part, not the text after the name; when there is none,
                // the listener gets an empty array.
                if (mImageDataListener != null)
                    mImageDataListener.onImageDataArrived(this, id,
                            message.getBinaryData() == null ? new byte[0] : message.getBinaryData().toByteArray());
                break;
            case IMAGE_GRAPHICS:
                if (mImageGraphicsListener != null) mImageGraphicsListener.onImageGraphicsArrived(this, id, data);
                break;
            case XML_STATISTICS:
                if (mXmlStatisticsListener != null) mXmlStatisticsListener.onXmlStatisticsArrived(this, data);
                break;
            case TRAINING_RESULTS:
                if (mTrainingResultListener != null) mTrainingResultListener.onTrainingResultArrived(this, data);
                break;
            case CODE_QUALITY_DATA:
                if (mCodeQualityDataListener != null) mCodeQualityDataListener.onCodeQualityDataArrived(this, data);
                break;
            // NONE has no listener and is ignored.
            default:
                break;
        }
    }

    /**
     * Listeners run on the reader thread, so a slow listener delays every later frame, command
     * answers included; null removes a listener.
     */
    public void setOnReadStringArrivedListener(OnReadStringArrivedListener listener)
    {
        mReadStringListener = listener;
    }

    public void setOnXmlResultArrivedListener(OnXmlResultArrivedListener listener)
    {
        mXmlResultListener = listener;
    }

    public void setOnImageDataArrivedListener(OnImageDataArrivedListener listener)
    {
        mImageDataListener = listener;
    }

    public void setOnImageGraphicsArrivedListener(OnImageGraphicsArrivedListener listener)
    {
        mImageGraphicsListener = listener;
    }

    public void setOnXmlStatisticsArrivedListener(OnXmlStatisticsArrivedListener listener)
    {
        mXmlStatisticsListener = listener;
    }

    public void setOnTrainingResultArrivedListener(OnTrainingResultArrivedListener listener)
    {
        mTrainingResultListener = listener;
    }

    public void setOnCodeQualityDataArrivedListener(OnCodeQualityDataArrivedListener listener)
    {
        mCodeQualityDataListener = listener;
    }
}
