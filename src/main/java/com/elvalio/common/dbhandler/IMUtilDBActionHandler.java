/*
 * A single background daemon thread that writes MessageInfoDTO updates to the database through
 * MessageRepository. Callers get the lazily created instance from getInstance, which starts the
 * thread. They then hand updates to addToQueue, and run takes them one at a time in FIFO order.
 * Calling shutdown ends the loop.
 */
package com.elvalio.common.dbhandler;

import com.elvalio.common.dto.MessageInfoDTO;
import com.elvalio.common.repository.MessageRepository;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IMUtilDBActionHandler extends Thread {

	static Logger logger = LogManager.getLogger("IMDBAction");

	static long sleepTime = 100;
	static volatile IMUtilDBActionHandler instance = null;
	volatile boolean running = true;
	private LinkedBlockingQueue<MessageInfoDTO> dbActionQueue = null;
	MessageRepository messageRepository = null;

	/**
	 * The repository argument is used only by the call that creates the instance; later calls
	 * ignore it.
	 */
	public static IMUtilDBActionHandler getInstance(MessageRepository messageRepository) {
		if (instance == null) {
			createInstance(messageRepository);
		}

		return instance;
	}

	/**
	 * This re-checks under the class lock so that concurrent first calls build only one thread;
	 * the volatile field makes the new instance visible to the unsynchronized check.
	 */
	private static synchronized void createInstance(MessageRepository messageRepository) {
		if (instance == null) {
			instance = new IMUtilDBActionHandler(messageRepository);
		}
	}

	public synchronized void addToQueue(MessageInfoDTO messageInfoDTO) {

		try {
			// The queue is unbounded, so offer does not reject an item for lack of space.
			dbActionQueue.offer(messageInfoDTO);
		} catch (Exception e) {
		}
	}

	private IMUtilDBActionHandler(MessageRepository messageRepository) {
		dbActionQueue = new LinkedBlockingQueue<MessageInfoDTO>();
		this.messageRepository = messageRepository;
		setDaemon(true);
		// The thread starts as soon as the object is constructed, and its daemon flag means it
		// does not keep the JVM alive.
		start();
	}

	public void shutdown() {
		running = false;
		// interrupt wakes a blocked take(); its InterruptedException is logged, then the loop sees
		// running false and exits.
		interrupt();
	}

	@Override
	public void run() {
		while (running) {
			try {
				MessageInfoDTO messageInfoDTO = dbActionQueue.take();
				messageRepository.updateMessageInfoDTO(messageInfoDTO);
			} catch (Exception e) {
				logger.fatal("Exception at updating db for im  ...", e);
			}
		}

	}
}
