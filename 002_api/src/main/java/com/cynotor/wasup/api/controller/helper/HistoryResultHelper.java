/*
 * Polls a History row by id until it leaves the Running status or a retry cap is hit, returning
 * the last value read, or null when no row has that id.
 */
package com.cynotor.wasup.api.controller.helper;

import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.common.domain.History;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class HistoryResultHelper {

    @Autowired
    private HistoryRepository historyRepository;

    public History getHistoryResult(Long historyId){
        History history = null;
        int cnt = 0;
        int maxCnt = 6;
        while (true){
            history = historyRepository.findById(historyId).orElse(null);

            if(history == null){
                break;
            }

            // StatusCode가 Running이 아니면 읽음 처리 후 break
            if (!history.getStatusCode().equals("Running")) {
                history.setReadYn("Y");
                break;
            }

            // 최대 3초간만 조회
            if (cnt++ >= maxCnt) {
                break;
            }

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                // Do Nothing
            }
        }

        return history;
    }
}
