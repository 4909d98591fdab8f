'use strict';
// The app's JavaScript interface (MainActivity.Page); absent in a plain browser.
const app = window.XChat;
const $ = (id) => document.getElementById(id);
let me = null;

async function api(path, body) {
  const response = await fetch('/api/' + path, body === undefined ? {} : {
    method: 'POST', headers: {'Content-Type': 'application/json'}, body: JSON.stringify(body)
  });
  const data = await response.json().catch(() => ({}));
  if (!response.ok) throw new Error(data.error || String(response.status));
  return data;
}

function say(text) { $('status').textContent = text; }

function show(user) {
  me = user;
  $('sign').hidden = !!user;
  $('account').hidden = !user;
  if (!user) return;
  $('who').textContent = user.username;
  const saved = JSON.parse(localStorage.getItem('alerts:' + user.id) || '{"alerts":true,"sound":true}');
  $('alerts').checked = saved.alerts;
  $('sound').checked = saved.sound;
  const peer = new URLSearchParams(location.search).get('peer');
  $('chat').hidden = !peer;
  $('peer').textContent = peer || '';
  window.pushStateChanged();
}

window.pushStateChanged = function () {
  if (!app) return;
  const state = JSON.parse(app.pushState());
  $('push-state').textContent = state.configured ? '已开启' : state.pushConsent ? '正在注册' : '未开启';
  $('push').hidden = state.configured;
};

$('sign').addEventListener('submit', (event) => {
  event.preventDefault();
  api(event.submitter.value, {username: $('username').value, password: $('password').value})
    .then((user) => { say(''); show(user); }, (error) => say(error.message));
});

$('logout').addEventListener('click', () => api('logout', {}).then(() => show(null), (error) => say(error.message)));

$('push').addEventListener('click', () => app.enablePush());

function alerts() {
  const setting = {alerts: $('alerts').checked, sound: $('sound').checked};
  localStorage.setItem('alerts:' + me.id, JSON.stringify(setting));
  if (app) app.alerts(me.id, setting.alerts, setting.sound);
}
$('alerts').addEventListener('change', alerts);
$('sound').addEventListener('change', alerts);

$('send').addEventListener('submit', (event) => {
  event.preventDefault();
  api('messages', {to: $('peer').textContent, kind: 'text', text: $('text').value})
    .then(() => { $('text').value = ''; say('已发送'); }, (error) => say(error.message));
});

api('me').then(show, () => show(null));
