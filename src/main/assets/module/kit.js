// The kit: runs the module's own program (window.KIT_MODULE) in a worker, since the page's policy
// runs no script text, and answers the program's kit calls through the bridge routes this origin
// serves, each a GET carrying the X-SeeLI-Kit header.
(function () {
  var look = window.KIT_LOOK || {};
  if (look.font) document.body.style.fontFamily = look.font;
  if (look.colors && look.colors.text) document.body.style.color = look.colors.text;

  // One bridge call; the answer is the route's JSON as it came, or null when the call failed.
  function ask(path, params) {
    var query = Object.keys(params || {})
      .filter(function (k) { return params[k] != null; })
      .map(function (k) { return k + '=' + encodeURIComponent(params[k]); }).join('&');
    return fetch(path + (query ? '?' + query : ''), { headers: { 'X-SeeLI-Kit': '1' } })
      .then(function (r) { return r.json(); })
      .catch(function () { return null; });
  }

  // Runs in the worker ahead of the program: kit there passes each call to this page.
  function prelude() {
    var waiting = {}, next = 0;
    function call(path, params) {
      return new Promise(function (resolve) {
        waiting[++next] = resolve;
        postMessage({ n: next, path: path, params: params || {} });
      });
    }
    function headers(o) { return o && o.headers ? JSON.stringify(o.headers) : null; }
    self.kit = {
      get: function (u, o) { return call('web', { u: u, h: headers(o), k: o && o.key }); },
      send: function (u, m, b, o) { return call('web', { u: u, m: m, b: b, h: headers(o), k: o && o.key }); },
      listen: function () { return call('listen'); },
      say: function (w) { return call('say', { w: w }); },
      sound: function (n) { return call('sound', { n: n }); },
      photo: function () { return call('photo'); },
      ask: function (q, p) { return call('ask', { q: q, p: p }); },
      where: function () { return call('where'); },
      remind: function (at, w) { return call('remind', { at: at, w: w }); },
      unremind: function (id) { return call('unremind', { id: id }); },
      problem: function (w) { return call('problem', { w: w }); },
      card: function (w) { return call('card', { w: w }); },
      remote: { show: function (v) { return call('remote-show', { v: JSON.stringify(v) }); } }
    };
    onmessage = function (e) {
      var d = e.data;
      if (d.n) { waiting[d.n](d.answer); delete waiting[d.n]; }
      else if (d.gesture) { if (self.__kitGesture) self.__kitGesture(d.gesture); }
      else if (d.messages) { if (self.__kitMessages) self.__kitMessages(d.messages); }
      else if (d.remote) { if (self.__kitRemote) self.__kitRemote(d.remote); }
    };
  }

  var source = '(' + prelude + ')();\n' +
    'self.KIT_LOOK = ' + JSON.stringify(look) + ';\n' +
    'self.KIT_DATA = ' + JSON.stringify(window.KIT_DATA || {}) + ';\n' +
    'self.KIT_INBOX = ' + JSON.stringify(window.KIT_INBOX || []) + ';\n' +
    (window.KIT_MODULE || '');
  var worker = new Worker(URL.createObjectURL(new Blob([source], { type: 'text/javascript' })));
  worker.onmessage = function (e) {
    var d = e.data;
    if (d.n) ask(d.path, d.params).then(function (answer) { worker.postMessage({ n: d.n, answer: answer }); });
  };

  // The hooks SeeLI calls on this page, passed on to the program.
  window.__kitGesture = function (name) { worker.postMessage({ gesture: name }); };
  window.__kitMessages = function (messages) { worker.postMessage({ messages: messages }); };
  window.__kitRemote = function (json) { worker.postMessage({ remote: json }); };
})();
