/*
 * Exposes one POST endpoint, /match, which reads a RequestVo from the JSON body and dispatches on
 * its command. Pool commands go to PoolService and person commands go to PersonService, each
 * receiving the whole RequestVo and returning the reply as is. A null or unlisted command yields
 * ResponseVo.commandNotFound with the request's rid, and exceptions propagate out of match.
 */
package com.ralsatra.match.controller;

import com.ralsatra.match.entity.vo.RequestVo;
import com.ralsatra.match.entity.vo.ResponseVo;
import com.ralsatra.match.service.PersonService;
import com.ralsatra.match.service.PoolService;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class MatchController {

    @Resource
    private PoolService poolService;

    @Resource
    private PersonService personService;

    @PostMapping("/match")
    public ResponseVo match(@RequestBody RequestVo requestVo) throws Exception {
        // This check must come first, because switching on a null enum reference throws
        // NullPointerException; without it, a body with no command would fail instead of getting a
        // reply.
        if (requestVo.getCommand() == null) {
            return ResponseVo.commandNotFound(requestVo.getRid());
        }
        switch (requestVo.getCommand()) {
            case AddPersonPool:
                return poolService.createPool(requestVo);
            case DelPersonPool:
                return poolService.deletePool(requestVo);
            case ModifyPersonPool:
                return poolService.modifyPool(requestVo);
            case QueryPersonPool:
                return poolService.queryPool(requestVo);
            case MatchPerson:
                return personService.matchPerson(requestVo);
            case UpdatePerson:
                return personService.updatePerson(requestVo);
            case CountMatchPerson:
                return personService.countMatchPerson(requestVo);
            // Reached by any enum constant not listed above.
            default:
                return ResponseVo.commandNotFound(requestVo.getRid());
        }
    }
}
