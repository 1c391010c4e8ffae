// Opens the native port "goodyess". GoodYess.call(method, args) sends {type:"call",id,method,args}
// and settles by the {__goodyessReply,id,ok,value,error} reply; {__goodyessEvent,name,detail} is
// raised on window as a DOM event of that name.
(function () {
  const port = browser.runtime.connectNative("goodyess");
  const waiting = new Map();
  let nextId = 1;
  port.onMessage.addListener((msg) => {
    if (msg.__goodyessEvent) {
      window.dispatchEvent(new CustomEvent(msg.name, { detail: msg.detail }));
      return;
    }
    const call = msg.__goodyessReply && waiting.get(msg.id);
    if (!call) return;
    waiting.delete(msg.id);
    if (msg.ok) call.resolve(msg.value);
    else call.reject(new Error(msg.error));
  });
  window.GoodYess = {
    call(method, args) {
      const id = nextId++;
      return new Promise((resolve, reject) => {
        waiting.set(id, { resolve, reject });
        port.postMessage({ type: "call", id, method, args: args || {} });
      });
    },
  };
})();
