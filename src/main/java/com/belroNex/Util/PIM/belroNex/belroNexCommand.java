/*
 * Frames byte commands for the belroNex PIM link and reads framed replies off a protocol stream.
 * An outgoing frame is COMMAND_START, the payload, a one-byte checksum written as two uppercase
 * hex characters, then COMMAND_END. receiveCommand scans for a frame, checks its checksum with
 * checkPackage, and queues a one-byte ACK or NACK reply through the protocol. ACK and NACK frames
 * themselves are neither confirmed nor acknowledged, which keeps the two sides from acknowledging
 * each other forever.
 */
package com.belroNex.Util.PIM.belroNex;

import com.belroNex.Util.Devices.Connection.Command;
import com.belroNex.Util.Devices.Connection.CommandConfirmation;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.json.JSONObject;

public class belroNexCommand extends Command<byte[]> {
	private int mRetries;
	
	public final static byte COMMAND_START = 0x01;
	public final static byte COMMAND_END = 0x04;
	public final static byte ACK_COMMAND = 0x06;
	public final static byte NACK_COMMAND = 0x07;
	
	public belroNexCommand(byte[] data, long timeout) {
        super(data, timeout);
    }
	
	public belroNexCommand(JSONObject json) {
        super(json.toString().getBytes());
    }

    public belroNexCommand(JSONObject json, long timeout) {
        super(json.toString().getBytes(), timeout);
    }

	public belroNexCommand(byte[] data) {
		super(data);
	}
	
	@Override
	public boolean willWaitConfirmation() {
		// A one-byte ACK or NACK payload needs no reply; every other payload waits for the peer's
		// confirmation.
		return mData[0] != ACK_COMMAND && mData[0] != NACK_COMMAND;
	}
	
	@Override
	public CommandConfirmation isConfirmationCommand(byte[] message) {
		//0 is the COMMAND_START, 1 is the actual outcome, 2-3 are the LRC, 4 is the terminator
		if (message[1] == ACK_COMMAND) {
			// Only an ACK counts as confirmation; NACK and any other frame give NO.
			return CommandConfirmation.POSITIVE;
		}
		
		return CommandConfirmation.NO;
	}

	@Override
	public byte[] getBytes() {
		return getCommendBytes();
	}

	private byte[] getCommendBytes() {
		// Null or empty payloads produce no frame and return null.
		if (mData != null && mData.length > 0) {
			ByteArrayOutputStream data = new ByteArrayOutputStream(mData.length + 4);//COMMAND_START + mData + LRC + COMMAND_END
			try {
				data.write(COMMAND_START);
				data.write(mData);
				
				byte[] tosend = data.toByteArray();
				
				// The checksum covers COMMAND_START and the payload. For bytes 0x01,0x41: step 0
				// gives (0+1)^1 = 0, step 1 gives (0+0x41)^2 = 0x43, sent as the characters
				// '4','3'.
				data.write(toASCIIEncode(getLRC(tosend, tosend.length)));
				data.write(COMMAND_END);
				return data.toString().getBytes();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	private final static byte getLRC(byte[] buffer, int length){
	    int result = 0;

	    if(buffer == null)
	        return 0;

	    for (int i = 0; i < length; i++)
	            result = ((result + buffer[i]) ^ (i + 1)) & 0xFF;

	    return (byte) (result & 0xFF);
	}

    public static byte[] receiveCommand(belroNexProtocol protocol) throws IOException {
    	ByteBuffer buffer = ByteBuffer.allocate(2048);
    	
    	for (;;) {
    		byte[] data = new byte[1];
    		int readBytes = -1;
    		// Bytes before COMMAND_START are discarded; at end of stream this loop ends and the
    		// next read leads to the IOException below.
    		while ((readBytes = protocol.read(data, 0, 1)) > -1) {
				if (data[0] == belroNexCommand.COMMAND_START) {
					buffer.put(data);
					break;
				}
			}

			while ((readBytes = protocol.read(data, 0, 1)) > -1) {
				//if the buffer is not large enough, copy to a new buffer
				if (buffer.remaining() < readBytes) {
					ByteBuffer newBuffer = ByteBuffer.allocate(buffer.capacity() + 2048);
					buffer.flip();
					newBuffer.put(buffer);
					buffer = newBuffer;
				}

				buffer.put(data);

				if (data[0] == belroNexCommand.COMMAND_END) {
					byte[] message = new byte[buffer.position()];
					System.arraycopy(buffer.array(), 0, message, 0, buffer.position());
					
					boolean isOk = belroNexCommand.checkPackage(message);
					// The frame is returned even if its checksum fails; the NACK queued here is
					// how the sender learns of the failure.
					if (message[1] != belroNexCommand.ACK_COMMAND && message[1] != belroNexCommand.NACK_COMMAND) {
						if (isOk) {
							protocol.addCommand(new belroNexCommand(new byte[] { belroNexCommand.ACK_COMMAND }, 0L));
						} else {
							protocol.addCommand(new belroNexCommand(new byte[] { belroNexCommand.NACK_COMMAND }, 0L));
						}
					}

					return message;
				}
			}

			if (readBytes < 0) {
				throw new IOException("End of stream");
			}
		}
	}
    
    public static byte[] toASCIIEncode(byte value) {
    	byte[] result = new byte[2];
    	result[0] = (byte) ((value >> 4) & 0xF);
        // Maps a nibble to ASCII: 0 to 9 become '0' to '9' (48 onward), 10 to 15 become 'A' to 'F'
        // (55 + 10 = 65). 0x3C encodes as '3','C'.
        result[0] = (byte) (result[0] > 9 ? (55 + result[0]) : (48 + result[0]));
	     
        result[1] = (byte) (value & 0xF);
        result[1] = (byte) (result[1] > 9 ? (55 + result[1]) : (48 + result[1]));
        return result;
    }
    
    public static boolean checkPackage(byte[] message) {
    	// The last three bytes are the two checksum characters and COMMAND_END, so the checksum is
    	// recomputed over everything before them and compared as text.
    	byte lrc = getLRC(message, message.length - 3);
    	byte[] ascii = toASCIIEncode(lrc);
    	return message[message.length - 3] == ascii[0] && message[message.length - 2] == ascii[1];
    }
    
    public static byte fromASCIIEncoding(byte first, byte second) {
      // Inverse of toASCIIEncode: characters above 0x40 are treated as 'A' to 'F' (minus 0x37),
      // others as digits (minus 0x30), so 'C','3' gives 0xC3.
      if(first > 0x40)
        first -=  0x37;
      else
        first -=  0x30;

      if(second > 0x40)
        second -=  0x37;
      else
        second -=  0x30;

      return (byte) (((first << 4) & 0xF0) | (second & 0x0F));
    }
}
