worker.list=wlb

<#list workerList as worker>
worker.${worker.name}.type=ajp13
worker.${worker.name}.host=${worker.ip}
worker.${worker.name}.port=${worker.ajpPort}
worker.${worker.name}.lbfactor=1

</#list>
worker.wlb.type=lb
worker.wlb.balance_workers=${workerNames}
