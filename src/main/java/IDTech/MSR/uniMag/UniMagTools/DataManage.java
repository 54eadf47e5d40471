/*
 * Handles a reader's reply to the current firmware-update or challenge command, chosen by the
 * static StateMachine.commandID. It drives the next step through the reader helper and reports
 * progress and results through the callback. Block acknowledgements chain one download command
 * after another until the helper reports all blocks done. End-download then follows, and its
 * acknowledgement reports 100% and result 301.
 */
package IDTech.MSR.uniMag.UniMagTools;

import IDTech.MSR.uniMag.Common;

public class DataManage {
	private uniMagSDKToolsHelper mReaderHelper = null;
	private uniMagReaderToolsMsg mCallback = null;

	public DataManage(uniMagSDKToolsHelper readerHelper, uniMagReaderToolsMsg callback){
		mReaderHelper = readerHelper;
		mCallback = callback;
	}
	
	/**
	 * Returns false only for a challenge reply shorter than 2 bytes or matching neither pattern,
	 * and true otherwise; an empty array throws ArrayIndexOutOfBoundsException in cases 8, 9 and
	 * 11.
	 */
	public boolean ProcessCommandResult(byte[] temp) {
		mReaderHelper.ShowVerboseLogInto("DataManage>>>>ProcessCommandResult:ID="+StateMachine.commandID, "*** Ret = " + Common.getHexStringFromBytes(temp));
		mReaderHelper.WriteLogIntoFile("TOOL_CommandID="+StateMachine.commandID+",Result=" + Common.getHexStringFromBytes(temp));
		
		switch(StateMachine.commandID){
		case 8: // download next block
		{
			// A block counts only when the reply is 6 followed by the number of the block just
			// sent; any other reply is dropped and nothing further is sent.
			if((6==temp[0])&&temp.length>1&&temp[1]==mReaderHelper.getCurrentBlockNum()) {
				mReaderHelper.ShowVerboseLogInto("DataManage>>>>ProcessCommandResult:", "******* download BLK #"+temp[1]+" Okay!");
				if(!mReaderHelper.isFinishedBlockDownload())
					mReaderHelper.sendCommandDownloadNextBINBlock(temp[1] + 1);
				else
				{
					mCallback.onReceiveMsgUpdateFirmwareProgress(90);
					
					mReaderHelper.sendCommandEndDownloadBINBlock();
				}
			}
		}
		break;
		case 9: // end of download
		{
			mReaderHelper.ShowVerboseLogInto("DataManage>>>>ProcessCommandResult:", "end download:"+temp[0] + "," + temp[1]);
			
			// Only the exact two-byte reply 6, -18 completes the update, after which the challenge
			// result is reset to 0.
			if(temp.length==2 && (6==temp[0] && -18==temp[1])) {
				mReaderHelper.ShowVerboseLogInto("DataManage>>>>ProcessCommandResult:", "******* download Okay!");
				mReaderHelper.ReceiveCommandReturn();

				mCallback.onReceiveMsgUpdateFirmwareProgress(100);
				mReaderHelper.setFirmwareUpdateRunning(false);

				mCallback.onReceiveMsgUpdateFirmwareResult(301);

				mReaderHelper.setChallengeResult(0);
			}
		}
		break;
		case 10: // challenge response
		{
			if(temp.length<2)
				return false;

			int challengeResult;
			// Success needs 6, 2 and a 3 in the second-to-last byte (result 201); 6, 86 stops
			// everything and reports 205.
			if(6==temp[0] && 2==temp[1] && 3==temp[temp.length-2]){
				challengeResult = 201;
				mReaderHelper.setChallengeResult(challengeResult);

				mReaderHelper.ReceiveCommandReturn();
				
				mReaderHelper.setFirmwareUpdateRunning(false);
				
			}else if(6==temp[0] && 86==temp[1]){
				mReaderHelper.stopEverything();

				challengeResult = 205;
				mReaderHelper.setChallengeResult(challengeResult);
			}else
				return false;

			mCallback.onReceiveMsgChallengeResult(challengeResult, temp);
		}
		break;
		case 11: // challenge sent, start sending blocks
		{
			if(6 == temp[0])
			{
				
				// After an acknowledgement the helper is stopped and sending waits 500 ms; an
				// interrupt only prints its trace, and the blocks are still sent.
				mReaderHelper.stopEverything();
				
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				mReaderHelper.sendBlocks();
			}
		}
		break;
		default:
		break;
		}
		return true;
	}
}
