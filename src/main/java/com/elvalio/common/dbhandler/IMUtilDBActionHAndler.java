package com.elvalio.common.dbhandler;

import com.elvalio.common.dto.MessageInfoDTO;
import com.elvalio.common.repository.MessageRepository;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IMUtilDBActionHAndler extends Thread {

	static Logger logger = LogManager.getLogger("IMDBAction");

	static long sleepTime = 100;
	static volatile IMUtilDBActionHAndler IMUtilDBActionHAndler = null;
	volatile boolean running = true;
	private LinkedBlockingQueue<MessageInfoDTO> dbActionQue = null;
	MessageRepository messageRepository = null;

	public static IMUtilDBActionHAndler getInstance(MessageRepository messageRepository) {
		if (IMUtilDBActionHAndler == null) {
			createInstance(messageRepository);
		}

		return IMUtilDBActionHAndler;
	}

	private static synchronized void createInstance(MessageRepository messageRepository) {
		if (IMUtilDBActionHAndler == null) {
			IMUtilDBActionHAndler = new IMUtilDBActionHAndler(messageRepository);
		}
	}

	public synchronized void addToQueue(MessageInfoDTO eodActionDTO) {

		try {
			dbActionQue.offer(eodActionDTO);
		} catch (Exception e) {
		}
	}

	private IMUtilDBActionHAndler(MessageRepository messageRepository) {
		dbActionQue = new LinkedBlockingQueue<MessageInfoDTO>();
		this.messageRepository = messageRepository;
		setDaemon(true);
		start();
	}

	public void shutdown() {
		running = false;
		interrupt();
	}

	@Override
	public void run() {
		while (running) {
			try {
				MessageInfoDTO eodActionDTO = dbActionQue.take();
				messageRepository.updateMessageInfoDTO(eodActionDTO);
			} catch (Exception e) {
				logger.fatal("Exception at updating db for im  ...", e);
			}
		}

	}
}
